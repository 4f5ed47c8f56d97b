/*
 * Wraps a bounded pool so that taking an item falls back to a factory, and returning an item first
 * runs a resetter. ManagedPool's b and a keep the inPool flag of any PoolableItem in step: it is
 * false after b and true after a. create builds such a pool with the no-op resetter, so returned
 * objects keep their contents.
 */
package app.pool;

import android.util.Log;

import androidx.annotation.NonNull;

public final class FactoryPools {
    @NonNull
    public static ManagedPool create(int maxSize, @NonNull ObjectFactory factory) {
        final ManagedPool pool = new ManagedPool<>(new l0.e_2<>(maxSize), factory, noOpResetter);
        return pool;
    }

    public static final Resetter<Object> noOpResetter = new Resetter<Object>() {
        @Override
        public void reset(@NonNull Object object) {
        }
    };

    public static final class ManagedPool<T> implements l0.c_2<T> {
        public final l0.c_2<T> pool;
        public final ObjectFactory<T> factory;
        public final Resetter<T> resetter;

        public ManagedPool(@NonNull l0.e_2 pool, @NonNull ObjectFactory<T> factory, @NonNull Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        /**
         * When the wrapped pool yields null, a fresh object comes from the factory; the creation
         * is logged only when verbose logging is enabled for the FactoryPools tag.
         */
        @Override
        public final T b() {
            T result = pool.b();
            if (result == null) {
                result = factory.create();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    Log.v("FactoryPools", "Created new " + result.getClass());
                }
            }

            if (result instanceof PoolableItem) {
                ((PoolableItem) result).getState().inPool = false;
            }
            return result;
        }

        @Override
        public final boolean a(@NonNull T instance) {
            // The flag is set and the reset runs before delegating, whatever the wrapped a then
            // returns.
            if (instance instanceof PoolableItem) {
                ((PoolableItem) instance).getState().inPool = true;
            }
            resetter.reset(instance);

            return pool.a(instance);
        }
    }

    public interface PoolableItem {
        @NonNull
        StateHolder.PoolState getState();
    }

    public interface Resetter<T> {
        void reset(@NonNull T object);
    }

    public interface ObjectFactory<T> {
        T create();
    }
}
