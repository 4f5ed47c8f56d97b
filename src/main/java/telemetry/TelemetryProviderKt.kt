/*
 * Extension on the provider defaults that always returns the log-events default.
 */
package telemetry

fun TelemetryProvider.Defaults.providerOf() : TelemetryProvider {
    return TelemetryDefaults.LogEvents
}
