/*
 * Calls every registered listener with each event, in the order they were added.
 */
package reddot

import java.util.concurrent.CopyOnWriteArrayList

object RedDotEventBus {
    /**
     * Listeners may be added or removed during a dispatch, which keeps iterating its own snapshot.
     */
    val listeners = CopyOnWriteArrayList<((RedDotSignalEvent) -> Unit)>()

    fun dispatchEvent(event : RedDotSignalEvent) {
        for (li in listeners) {
            li(event)
        }
    }
}
