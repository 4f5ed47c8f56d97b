/*
 * Time source that reads milliseconds since boot, including deep sleep, from
 * SystemClock.elapsedRealtime.
 */
package app.time;

import android.os.SystemClock;

public final class ElapsedRealtimeTimeSource implements TimeSource {
    @Override
    public final long getTime() {
        return SystemClock.elapsedRealtime();
    }
}
