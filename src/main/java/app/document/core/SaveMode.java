/*
 * Lists save modes, each carrying a fixed integer code, from -1 for NONE_SAVE up to 4 for
 * PASS_BLACKLIST, which getValue returns. getEntries returns all six constants in declaration
 * order from a list built once from values().
 */
package app.document.core;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import org.jetbrains.annotations.NotNull;

public enum SaveMode {
    NONE_SAVE(-1),
    NORMAL_SAVE(0),
    NEED_CHECK_FIRST(1),
    NEED_CHECK_LAST(2),
    CHECK_BLACKLIST(3),
    PASS_BLACKLIST(4);
    
    private static final EnumEntries<SaveMode> $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final int value;

    @NotNull
    public static EnumEntries<SaveMode> getEntries() {
        return $ENTRIES;
    }

    private SaveMode(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }
}
