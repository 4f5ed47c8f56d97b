/*
 * Holds the application context and two clocks, one for uptime and one for wall time; all three
 * are set at construction and never changed.
 */
package transport.backend;

import android.content.Context;

public final class BackendSetup {
    public final Context applicationContext;
    public final of.a_2 uptimeClock;
    public final of.a_2 wallClock;

    public BackendSetup(Context applicationContext,  of.a_2 uptimeClock,  of.a_2 wallClock) {
        this.applicationContext = applicationContext;
        this.uptimeClock = uptimeClock;
        this.wallClock = wallClock;
    }
}
