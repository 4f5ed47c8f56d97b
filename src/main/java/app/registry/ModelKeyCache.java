package app.registry;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class ModelKeyCache {
    /**
     * Caches one list of classes for each b8.k_2 key.
     */
    public final r.b_2<b8.k_2, List<Class<?>>> classesCache = new r.b_2<>();
    public final AtomicReference<b8.k_2> tempKey = new AtomicReference<>();
}
