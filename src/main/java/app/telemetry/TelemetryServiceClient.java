/*
 * Service connection for the client telemetry interface. Through overrides it supplies the
 * interface descriptor, the start action string, the feature array, a fixed int and a true flag. q
 * turns the bound IBinder into a ClientTelemetryProxy, and u builds the extra Bundle from the
 * stored options.
 */
package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.e_2;
import com.google.android.gms.common.internal.m_2;

import dg.f_2;

import api.internal.i_2;

public final class TelemetryServiceClient extends e_2 {
    public final m_2 options;

    public TelemetryServiceClient(Context context, Looper looper, com.google.android.gms.common.internal.d_2 settings, m_2 options, rf.c_2 callbacks, i_2 failureListener) {
        // The context, looper, settings and listeners go to the base constructor along with 270;
        // options are kept for u.
        super(context, looper, 270, settings, callbacks, failureListener);
        this.options = options;
    }

    @Override
    public final int l() {
        return 203400000;
    }

    @Override
    @NonNull
    public final String x() {
        // This must equal the descriptor used in q and in ClientTelemetryProxy, or
        // queryLocalInterface will not return a matching local object.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    @NonNull
    public final String y() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    public final IInterface q(IBinder binder) {
        Object service;
        if (binder == null) {
            service = null;
        } else {
            IInterface local = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
            // A local object is reused only when it already is a ClientTelemetryProxy; otherwise a
            // new proxy wraps the binder.
            if (local instanceof ClientTelemetryProxy) {
                service = (ClientTelemetryProxy) local;
            } else {
                service = new ClientTelemetryProxy(binder);
            }
        }

        return (IInterface) service;
    }

    @Override
    public final boolean z() {
        return true;
    }

    @Override
    @NonNull
    public final Feature[] s() {
        return f_2.b;
    }

    @Override
    public final Bundle u() {
        m_2 telemetryOptions = this.options;
        // getClass() makes a null options fail here with NullPointerException.
        telemetryOptions.getClass();
        Bundle bundle = new Bundle();
        String api = telemetryOptions.a;
        // Without an api name the bundle is returned empty, rather than with a null entry.
        if (api != null) {
            bundle.putString("api", api);
        }

        return bundle;
    }
}
