package app.registry;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class DecodePathCache {
    public static final i7.t_2<?, ?, ?> EMPTY_DECODE_PATH;
    /**
     * Maps b8.k_2 keys to decode paths; EMPTY_DECODE_PATH is one shared instance built once.
     */
    public final r.b_2<b8.k_2, i7.t_2<?, ?, ?>> decodePaths = new r.b_2<>();
    public final AtomicReference<b8.k_2> tempKey = new AtomicReference<>();

    // Shared path built from Object classes and an empty decoder list.
    static {
        List emptyList = Collections.emptyList();
        u7.g_2 transcoder = new u7.g_2<>();
        // Built from an empty decoder list, so this path carries no decoders.
        i7.k_2 decodePath = new i7.k_2<>(Object.class, Object.class, Object.class, emptyList, transcoder, null);
        EMPTY_DECODE_PATH = new i7.t_2<>(Object.class, Object.class, Object.class, Collections.singletonList(decodePath), null);
    }
}
