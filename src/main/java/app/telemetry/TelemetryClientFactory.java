/*
 * Builds the telemetry service client for the API. b casts the generic options to m_2 and passes
 * them, together with the context, looper, settings, callbacks and failure listener, to a new
 * TelemetryServiceClient.
 */
package app.telemetry;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.internal.m_2;

import api.internal.i_2;

public final class TelemetryClientFactory extends com.google.android.gms.common.api.a_2.a_3 {
    @Override
    public final com.google.android.gms.common.api.a_2.e_2 b(Context context, Looper looper,
            com.google.android.gms.common.internal.d_2 settings, com.google.android.gms.common.api.a_2.c_2 apiOptions,
            rf.c_2 callbacks, i_2 failureListener) {
        // Options of any other type make this cast throw ClassCastException.
        m_2 options = (m_2) apiOptions;
        return new TelemetryServiceClient(context, looper, settings, options, callbacks, failureListener);
    }
}
