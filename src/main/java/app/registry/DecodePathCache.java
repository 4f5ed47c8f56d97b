package app.registry;

import androidx.collection.ArrayMap;

import com.bumptech.glide.load.engine.DecodePath;
import com.bumptech.glide.load.engine.LoadPath;
import com.bumptech.glide.load.resource.transcode.UnitTranscoder;
import com.bumptech.glide.util.MultiClassKey;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class DecodePathCache {
    public static final LoadPath<?, ?, ?> EMPTY_DECODE_PATH;
    /**
     * Maps MultiClassKey keys to decode paths; EMPTY_DECODE_PATH is one shared instance built once.
     */
    public final ArrayMap<MultiClassKey, LoadPath<?, ?, ?>> decodePaths = new ArrayMap<>();
    public final AtomicReference<MultiClassKey> tempKey = new AtomicReference<>();

    // Shared path built from Object classes and an empty decoder list.
    static {
        List emptyList = Collections.emptyList();
        UnitTranscoder transcoder = new UnitTranscoder<>();
        // Built from an empty decoder list, so this path carries no decoders.
        DecodePath decodePath = new DecodePath<>(Object.class, Object.class, Object.class, emptyList, transcoder, null);
        EMPTY_DECODE_PATH = new LoadPath<>(Object.class, Object.class, Object.class, Collections.singletonList(decodePath), null);
    }
}
