/*
 * Registers measurement event listeners with a wrapped measurement service object. Under the lock
 * of service.e, each listener is paired with a new s1_2.b_2 wrapper and recorded, and a listener
 * equal to one already present is rejected with a warning. The wrapper is then passed to service.h
 * if that is non-null. If service.h is null, or that call throws one of the caught exceptions, an
 * l2_2 carrying the wrapper is handed to service.c.
 */
package app.measurement;

import android.os.BadParcelableException;
import android.os.NetworkOnMainThreadException;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.google.android.gms.internal.measurement.l2_2;
import com.google.android.gms.internal.measurement.s1_2;

import listeners.EventListenerBase;

public final class MeasurementListenerRegistry {
    public final s1_2 measurementService;

    public MeasurementListenerRegistry(s1_2 measurementService) {
        this.measurementService = measurementService;
    }

    public final void addEventListener(@NonNull final OnMeasurementEventListener onMeasurementEventListener) {
        s1_2.b_2 wrapper;
        s1_2 service = this.measurementService;
        // Checking and adding under one lock stops two threads from both recording an equal
        // listener.
        synchronized (service.e) {
            for (int i = 0; i < service.e.size(); i++) {
                // Duplicates are matched by equals on each pair's first element, the original
                // listener, not on the wrapper.
                if (onMeasurementEventListener.equals(((Pair) service.e.get(i)).first)) {
                    Log.w(service.a, "OnEventListener already registered.");
                    return;
                }
            }
            wrapper = new s1_2.b_2(onMeasurementEventListener);
            service.e.add(new Pair(onMeasurementEventListener, wrapper));
        }
        // The pair stays recorded whichever registration path follows.
        if (service.h != null) {
            try {
                service.h.registerOnMeasurementEventListener(wrapper);
                // Success returns here. A caught exception falls through to the service.c path
                // after the warning.
                return;
            } catch (RemoteException | BadParcelableException | IllegalArgumentException | IllegalStateException | NetworkOnMainThreadException | NullPointerException | SecurityException | UnsupportedOperationException e) {
                Log.w(service.a, "Failed to register event listener on calling thread. Trying again on the dynamite thread.");
            }
        }
        service.c(new l2_2(service, wrapper));
    }

    public interface OnMeasurementEventListener extends EventListenerBase {
    }
}
