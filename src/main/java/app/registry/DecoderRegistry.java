/*
 * Groups decoder entries under string keys and answers which resource classes can be decoded from
 * a data class. keys holds the keys in first-seen order, entriesByKey holds each key's list, and
 * both methods lock the instance.
 */
package app.registry;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.ResourceDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class DecoderRegistry {
    public final ArrayList keys = new ArrayList();
    public final HashMap entriesByKey = new HashMap();

    @NonNull
    public final synchronized List<DecoderEntry<?, ?>> getOrAddEntries(@NonNull String key) {
        // The contains check keeps each key once in keys, so repeated calls leave the search order
        // unchanged.
        if (!keys.contains(key)) {
            keys.add(key);
        }
        List list = (List) entriesByKey.get(key);
        if (list == null) {
            list = new ArrayList();
            entriesByKey.put(key, list);
        }
        // The stored list itself is returned, so callers register entries by adding to it.
        return list;
    }

    @NonNull
    public final synchronized ArrayList findResourceClasses(@NonNull Class dataClass, @NonNull Class resourceClass) {
        ArrayList list;
        list = new ArrayList();
        for (String key : (ArrayList<String>) keys) {
            List list2 = (List) entriesByKey.get(key);
            if (list2 != null) {
                for (DecoderEntry entry : (List<DecoderEntry>) list2) {
                    // An entry fits when it accepts a supertype of the data class and yields a
                    // subtype of the wanted class: entry (Object, Bitmap), queried with
                    // (InputStream, Object), adds Bitmap once.
                    boolean shouldAdd = entry.dataClass.isAssignableFrom(dataClass) && resourceClass.isAssignableFrom(entry.resourceClass);
                    if (shouldAdd && !list.contains(entry.resourceClass)) {
                        list.add(entry.resourceClass);
                    }
                }
            }
        }
        return list;
    }

    public static final class DecoderEntry<T, R> {
        public final Class<T> dataClass;
        public final Class<R> resourceClass;
        public final ResourceDecoder<T, R> decoder;

        public DecoderEntry(@NonNull Class<T> dataClass, @NonNull Class<R> resourceClass, ResourceDecoder<T, R> decoder) {
            this.dataClass = dataClass;
            this.resourceClass = resourceClass;
            this.decoder = decoder;
        }
    }
}
