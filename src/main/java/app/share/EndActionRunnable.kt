/*
 * Wraps a runnable and runs it on every call, whatever the type value.
 */
package app.share

class EndActionRunnable(private val type: Int, private val runnable: Runnable) : Runnable {
    override fun run() {
        when (type) {
            0 -> runnable.run()
            else -> runnable.run()
        }
    }
}
