/*
 * Enumerates three option kinds (colour, size and orientation) and exposes them as an entries list
 * built once from values().
 */
package app.listener;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum OptionType {
    OPTION_COLOR,
    OPTION_SIZE,
    OPTION_ORIENTATION;

    @NotNull
    private static final EnumEntries<OptionType> ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<OptionType> getEntries() {
        return ENTRIES;
    }
}
