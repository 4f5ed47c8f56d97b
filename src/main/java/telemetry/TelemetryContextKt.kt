/*
 * Returns the provider of the context's telemetry element, or the fallback default when none is
 * present.
 */
package telemetry

import kotlin.coroutines.CoroutineContext

fun CoroutineContext.providerFrom() : TelemetryProvider {
    val element = this[TelemetryContext.KEY]
    if (element != null) {
        return element.provider
    }
    return TelemetryProvider.Defaults.fallback
}
