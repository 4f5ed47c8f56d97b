/*
 * Sends log entries through the logger provider found in a coroutine context, adding key-value
 * pairs from any LoggingContextElement in that context. log returns early when the level is
 * disabled, so the message lambda is never called in that case; componentLogger builds a
 * ComponentLogger for one component name.
 */
package app.logging

import tracing.SpanUtils
import kotlin.coroutines.CoroutineContext
import telemetry.providerFrom

fun CoroutineContext.log(
    level: LogLevel,
    sourceComponent: String,
    e: Throwable?,
    content: () -> String
) {
    val loggerProvider = providerFrom(this).loggerProvider()
    val logger = loggerProvider.getLogger(sourceComponent)

    if (!logger.isEnabled(level)) {
        return
    }

    val loggingContext = this[LoggingContextElement.Key]

    // Without the element, the entry gets no extra values.
    val kvPairs = loggingContext?.values ?: emptyMap()

    SpanUtils.spanFrom(this)?.flush()

    val logEntry = logger.entry(level)

    if (e != null) {
        logEntry.withException(e)
    }
    logEntry.withMessage(content)
    kvPairs.forEach { (key, value) ->
        logEntry.withValue(value, key)
    }
    logEntry.send()
}

fun CoroutineContext.componentLogger(sourceComponent: String): ComponentLogger
    = ComponentLogger(this, providerFrom(this).loggerProvider().getLogger(sourceComponent), sourceComponent)
