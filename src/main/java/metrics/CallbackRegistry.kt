/*
 * addCallback accepts a name and a callback, keeps neither, and is final.
 */
package metrics

public abstract class CallbackRegistry {
    public fun addCallback(name: String, callback: (Any) -> Unit) { }
}
