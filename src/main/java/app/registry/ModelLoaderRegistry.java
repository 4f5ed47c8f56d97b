/*
 * Keeps a raw list of data-class and ResourceEncoder pairs; there is no lookup or locking here, so
 * callers read and change entries directly.
 */
package app.registry;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.ResourceEncoder;

import java.util.ArrayList;

public final class ModelLoaderRegistry {
    public final ArrayList entries = new ArrayList();

    /**
     * Pairs a data class with its ResourceEncoder; both arguments are marked non-null.
     */
    public static final class ModelLoaderEntry<T> {
        public final Class<T> dataClass;
        public final ResourceEncoder<T> factory;

        public ModelLoaderEntry(@NonNull Class<T> dataClass, @NonNull ResourceEncoder<T> factory) {
            this.dataClass = dataClass;
            this.factory = factory;
        }
    }
}
