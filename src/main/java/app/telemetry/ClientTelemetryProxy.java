/*
 * Binder proxy for the client telemetry service interface. It is built from a raw IBinder using
 * that interface's descriptor string.
 */
package app.telemetry;

import android.os.IBinder;

public final class ClientTelemetryProxy extends com.google.android.gms.internal.base.zaa {
    public ClientTelemetryProxy(IBinder binder) {
        super(binder, "com.google.android.gms.common.internal.service.IClientTelemetryService");
    }
}
