/*
 * Plain container of string maps, with nothing populated here: a top-level word map, a map from
 * string keys to bucket sets, and an optional key. Each bucket set splits entries by name, tag and
 * date, and by path through a nested map for each path.
 */
package app.document.core;

import android.util.ArrayMap;

import org.jetbrains.annotations.NotNull;

public final class SearchIndex {
    @NotNull
    public final ArrayMap<String, String> wordIndex = new ArrayMap<>();
    @NotNull
    public final ArrayMap<String, SearchIndexBuckets> pageIndex = new ArrayMap<>();
    public String key;

    public static final class SearchIndexBuckets {
        @NotNull
        public final ArrayMap<String, String> byName = new ArrayMap<>();
        @NotNull
        public final ArrayMap<String, String> byTag = new ArrayMap<>();
        @NotNull
        public final ArrayMap<String, ArrayMap<String, String>> byPath = new ArrayMap<>();
        @NotNull
        public final ArrayMap<String, String> byDate = new ArrayMap<>();
    }
}
