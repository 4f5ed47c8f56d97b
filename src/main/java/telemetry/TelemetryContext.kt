/*
 * Coroutine context element carrying a telemetry provider under one shared key, so a context
 * lookup can find it. Equality and hash depend on the provider alone.
 */
package telemetry

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class TelemetryContext(
    val provider: TelemetryProvider
) : AbstractCoroutineContextElement(KEY) {
    class Key : CoroutineContext.Key<TelemetryContext>

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TelemetryContext) return false
        if (provider != other.provider) return false
        return true
    }
    override fun hashCode(): Int {
        return provider.hashCode()
    }
    override fun toString(): String {
        return "TelemetryContext($provider)"
    }
    companion object {
        /**
         * The single key instance; Key does not override equals, so lookups must pass this same
         * object.
         */
        val KEY : Key = Key()
    }
}
