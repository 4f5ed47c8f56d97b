/*
 * Provider with one shared instance, held in Holder and created on first access; each get builds a
 * new wall-clock time source, so no two callers share one.
 */
package app.time;

import app.inject.Provider;

public final class WallClockTimeSourceProvider implements Provider {
    public static final class Holder {

        public static final app.time.WallClockTimeSourceProvider INSTANCE = new app.time.WallClockTimeSourceProvider();
    }

    @Override
    public final Object get() {
        return new app.time.WallClockTimeSource();
    }
}
