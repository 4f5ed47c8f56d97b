package app.document.core;

import android.util.ArrayMap;

import org.jetbrains.annotations.NotNull;

/**
 * Two lookup maps plus a key.
 */
public final class SearchIndex {
    @NotNull
    public final ArrayMap wordIndex = new ArrayMap();
    @NotNull
    public final ArrayMap pageIndex = new ArrayMap();
    public String key;

    /**
     * Separate maps for name, tag, path and date lookups.
     */
    public static final class SearchIndexBuckets {
        @NotNull
        public final ArrayMap byName = new ArrayMap();
        @NotNull
        public final ArrayMap byTag = new ArrayMap();
        @NotNull
        public final ArrayMap byPath = new ArrayMap();
        @NotNull
        public final ArrayMap byDate = new ArrayMap();
    }
}
