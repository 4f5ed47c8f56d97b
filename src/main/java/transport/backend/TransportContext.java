/*
 * Abstract description of a transport target: the backend's name, marked non-null, plus a wall
 * clock, an uptime clock and the application context.
 */
package transport.backend;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class TransportContext {

    @NonNull
    public abstract String getBackendName();

    public abstract of.a_2 getWallClock();

    public abstract of.a_2 getUptimeClock();

    public abstract Context getApplicationContext();

}
