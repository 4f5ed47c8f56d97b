package app.registry;

import androidx.collection.ArrayMap;

import com.bumptech.glide.util.MultiClassKey;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class ModelKeyCache {
    /**
     * Caches one list of classes for each MultiClassKey key.
     */
    public final ArrayMap<MultiClassKey, List<Class<?>>> classesCache = new ArrayMap<>();
    public final AtomicReference<MultiClassKey> tempKey = new AtomicReference<>();
}
