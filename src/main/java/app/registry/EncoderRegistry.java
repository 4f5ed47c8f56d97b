package app.registry;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public final class EncoderRegistry {
    public final ArrayList encoders = new ArrayList();

    /**
     * First entry whose class is dataClass or a supertype wins, so list order decides; null if
     * none.
     */
    public final synchronized <Z> g7.k_2<Z> getEncoder(@NonNull Class<Z> dataClass) {
        for (EncoderEntry entry : (ArrayList<EncoderEntry>) encoders) {
            if (entry.dataClass.isAssignableFrom(dataClass)) {
                return entry.encoder;
            }
        }
        return null;
    }

    public static final class EncoderEntry<T> {
        public final Class<T> dataClass;
        public final g7.k_2<T> encoder;

        public EncoderEntry(@NonNull Class<T> dataClass, @NonNull g7.k_2<T> encoder) {
            this.dataClass = dataClass;
            this.encoder = encoder;
        }
    }
}
