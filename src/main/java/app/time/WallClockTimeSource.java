/*
 * Time source that returns wall-clock milliseconds since the Unix epoch; the value can jump when
 * the clock changes.
 */
package app.time;

public final class WallClockTimeSource implements TimeSource {
    @Override
    public final long getTime() {
        return System.currentTimeMillis();
    }
}
