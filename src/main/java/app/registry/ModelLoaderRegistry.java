package app.registry;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public final class ModelLoaderRegistry {
    public final ArrayList entries = new ArrayList();

    /**
     * Pairs a data class with its g7.d_2 factory; both arguments are marked non-null.
     */
    public static final class ModelLoaderEntry<T> {
        public final Class<T> dataClass;
        public final g7.d_2<T> factory;

        public ModelLoaderEntry(@NonNull Class<T> dataClass, @NonNull g7.d_2<T> factory) {
            this.dataClass = dataClass;
            this.factory = factory;
        }
    }
}
