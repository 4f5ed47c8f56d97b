/*
 * Carries key-value pairs in a coroutine context under its own key, so that log can attach them to
 * each entry.
 */
package app.logging

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

data class LoggingContextElement(val values: Map<String, Any>) : AbstractCoroutineContextElement(Key) {
    override fun toString(): String = "LoggingContextElement($values)"

    companion object Key : CoroutineContext.Key<LoggingContextElement>
}
