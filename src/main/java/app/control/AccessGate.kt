/*
 * Polls reading and writing flags that subclasses set, so a caller can wait until the other side
 * finishes; each wait gives up after a bounded time.
 */
package app.control

import android.util.Log

open class AccessGate {
    var reading: Boolean = false
    var writing: Boolean = false
    var tag: String = "empty"

    fun waitForAccessEnd() {
        if (this.reading || this.writing) {
            var count = 0
            while (this.reading || this.writing) {
                Log.d("waiting", "Wait Access End due to - " + this.tag)
                Thread.sleep(30L)
                count += 100
                // count grows by 100 per 30 ms sleep, so the loop stops after 101 sleeps, about
                // three seconds, even if a flag stays set.
                if (10000 < count) {
                    Log.d("waiting", "Wait Expired End Access - " + this.tag)
                    break
                }
            }
        }
    }

    fun waitForReadingEnd() {
        if (this.reading) {
            var count = 0
            while (this.reading) {
                Log.d("waiting", "Wait Reading End due to - " + this.tag)
                Thread.sleep(30L)
                count += 100
                if (10000 < count) {
                    Log.d("waiting", "Wait Expired End Reading - " + this.tag)
                    break
                }
            }
        }
    }
}
