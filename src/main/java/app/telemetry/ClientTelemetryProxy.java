package app.telemetry;

import android.os.IBinder;

/**
 * Binder proxy bound to the client telemetry service interface name.
 */
public final class ClientTelemetryProxy extends dg.a_2 {
    public ClientTelemetryProxy(IBinder binder) {
        super(binder, "com.google.android.gms.common.internal.service.IClientTelemetryService");
    }
}
