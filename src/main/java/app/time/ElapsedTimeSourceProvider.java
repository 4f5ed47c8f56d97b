/*
 * Provider with one shared instance, held in Holder and created on first access; every get returns
 * a new elapsed-realtime time source rather than a cached one.
 */
package app.time;

import app.inject.Provider;

public final class ElapsedTimeSourceProvider implements Provider {
    public static final class Holder {

        public static final app.time.ElapsedTimeSourceProvider INSTANCE = new app.time.ElapsedTimeSourceProvider();
    }

    @Override
    public final Object get() {
        return new app.time.ElapsedRealtimeTimeSource();
    }
}
