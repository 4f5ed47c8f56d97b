/*
 * Empty marker type. Its holders cast it to ApiConnectionHandler before use.
 */
package api.internal;

public interface ClientToken {
}
