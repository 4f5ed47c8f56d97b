/*
 * Runs a coroutine block at once on the calling thread and settles the owner's state from the
 * block's immediate result. A thrown exception is wrapped in a FailureResult, and a suspended
 * block returns COROUTINE_SUSPENDED. Any other result goes to makeCompletingOnce.
 */
package app.coroutines

import kotlin.coroutines.intrinsics.CoroutineSingletons
import vl.CoroutineResults
import vl.FailureResult
import zl.CoroutineOwner

object CoroutineStarter {
    // Runs the block right away and either hands back its completed state or reports suspension.
    @JvmStatic
    fun startUndispatched(owner: CoroutineOwner, receiver: CoroutineOwner?, block: Function2<*, *, *>): Any? {
        val result: Any? = try {
            @Suppress("UNCHECKED_CAST")
            (block as Function2<CoroutineOwner?, CoroutineOwner, Any?>).invoke(receiver, owner)
        } catch (e: Throwable) {
            FailureResult(e, false)
        }
        var returned: Any? = CoroutineSingletons.COROUTINE_SUSPENDED
        if (result !== returned) {
            val state = owner.makeCompletingOnce(result)
            // While the owner still waits for children, COROUTINE_SUSPENDED is returned even
            // though the block has finished. A FailureResult state is rethrown; any other state is
            // unboxed.
            if (state !== CoroutineResults.COMPLETING_WAITING_CHILDREN) {
                if (state is FailureResult) {
                    throw state.exception
                }
                returned = CoroutineResults.unboxState(state)
            }
        }
        return returned
    }
}
