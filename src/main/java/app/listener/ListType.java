/*
 * Enumerates three list kinds (none, favourites and custom) and exposes them as a cached entries
 * list; the constructor does nothing with the int passed to each constant.
 */
package app.listener;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ListType {
    NONE(0),
    FAVORITE_LIST(1),
    CUSTOM_LIST(2);

    @NotNull
    private static final EnumEntries<ListType> ENTRIES = EnumEntriesKt.enumEntries(values());

    ListType(int value) {
    }

    @NotNull
    public static EnumEntries<ListType> getEntries() {
        return ENTRIES;
    }
}
