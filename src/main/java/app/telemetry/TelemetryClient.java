/*
 * Client object for sending TelemetryData. The static API pairs the name ClientTelemetry.API with
 * TelemetryClientFactory, which builds a TelemetryServiceClient when one is needed. sendTelemetry
 * wraps the data in a request, posts it as message 4 on the manager's handler, and returns at once
 * with field a of the source it created.
 */
package app.telemetry;

import android.content.Context;
import android.os.Handler;

import com.android.billingclient.api.u_2;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.m_2;

import dg.f_2;

import java.util.concurrent.atomic.AtomicInteger;

import og.y_2;

import api.internal.c0_2;
import api.internal.i0_2;
import api.internal.j_2;
import api.internal.k0_2;

public final class TelemetryClient extends com.google.android.gms.common.api.c_2 {
    public static final com.google.android.gms.common.api.a_2 API;

    static {
        com.google.android.gms.common.api.a_2 api = new com.google.android.gms.common.api.a_2<>("ClientTelemetry.API", new TelemetryClientFactory(), new com.google.android.gms.common.api.a_2.f_2<>());
        API = api;
    }

    public TelemetryClient(Context context) {
        super(context, API, m_2.b, com.google.android.gms.common.api.c_2.a_2.b);
    }

    public final y_2 sendTelemetry(TelemetryData data) {
        j_2.a_2 builder = new j_2.a_2<>();
        // The request carries exactly one Feature, f_2.a, which is passed along with it in the
        // call.
        Feature[] features = new Feature[]{f_2.a};
        builder.a = new u_2(data);
        i0_2 call = new i0_2(builder, features, false);
        og.j_2 taskSource = new og.j_2<>();
        rf.d_2 manager = this.h;
        manager.getClass();
        Handler handler = manager.m;
        k0_2 apiCall = new k0_2(call, taskSource, this.g);
        // The counter's current value travels in the message, together with this client.
        AtomicInteger counter = manager.i;
        // Hands the call to the manager's handler.
        handler.sendMessage(handler.obtainMessage(4, new c0_2(apiCall, counter.get(), this)));
        // This is returned before the handler processes the message, so the caller sees the
        // outcome only through this object.
        return taskSource.a;
    }
}
