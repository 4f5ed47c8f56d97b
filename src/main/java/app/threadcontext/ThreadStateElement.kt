package app.threadcontext

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

// Coroutine context element that brings its render context up to date
// whenever a coroutine carrying it starts running on a thread.
class ThreadStateElement(
    val context: RenderContext
) : AbstractCoroutineContextElement(Key), ThreadContextElement<ThreadState> {

    /**
     * Companion doubles as the context key, so this[ThreadStateElement] finds this element in a
     * coroutine context.
     */
    companion object Key : CoroutineContext.Key<ThreadStateElement>

    // Called before the coroutine runs on the current thread.
    override fun updateThreadContext(context: CoroutineContext): ThreadState {

        /**
         * Runs on every resume onto a thread, not once per coroutine, so updateState may be called
         * many times.
         */
        this.context.updateState()

        /**
         * Idle is handed back as oldState to restoreThreadContext, which closes it.
         */
        return ThreadState.Idle
    }

    // Called after the coroutine leaves the current thread.
    override fun restoreThreadContext(context: CoroutineContext, oldState: ThreadState) {
        // Releases the state returned by updateThreadContext.
        oldState.close()
    }
}
