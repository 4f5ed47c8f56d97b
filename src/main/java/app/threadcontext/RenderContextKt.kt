/*
 * Returns the render context carried by this coroutine context's ThreadStateElement, or null.
 */
package app.threadcontext

import kotlin.coroutines.CoroutineContext

fun CoroutineContext.renderTreeOf(): RenderContext? {
    return this[ThreadStateElement]?.context
}
