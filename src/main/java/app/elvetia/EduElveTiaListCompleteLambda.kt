/*
 * A coroutine body that ignores its scope and just runs the callback.
 */
package app.elvetia

import kotlinx.coroutines.CoroutineScope

class EduElveTiaListCompleteLambda(
    val callback: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        this.callback.invoke()
    }
}
