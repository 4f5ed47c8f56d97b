/*
 * Looks up an encoder by data class, scanning entries in list order and returning the first whose
 * class is assignable from the request, or null when none is.
 */
package app.registry;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Encoder;

import java.util.ArrayList;

public final class EncoderRegistry {
    public final ArrayList encoders = new ArrayList();

    public final synchronized <Z> Encoder<Z> getEncoder(@NonNull Class<Z> dataClass) {
        // Order matters: an Object entry placed first would shadow every later, more specific one.
        for (EncoderEntry entry : (ArrayList<EncoderEntry>) encoders) {
            if (entry.dataClass.isAssignableFrom(dataClass)) {
                return entry.encoder;
            }
        }
        return null;
    }

    public static final class EncoderEntry<T> {
        public final Class<T> dataClass;
        public final Encoder<T> encoder;

        public EncoderEntry(@NonNull Class<T> dataClass, @NonNull Encoder<T> encoder) {
            this.dataClass = dataClass;
            this.encoder = encoder;
        }
    }
}
