/*
 * Two list layouts, grid and list, each with a fixed int code: grid is 0 and list is 1.
 */
package app.callbacks2;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import org.jetbrains.annotations.NotNull;

public enum ViewType {
    VIEWTYPE_GRID(0),
    VIEWTYPE_LIST(1);
    
    @NotNull
    private static final EnumEntries ENTRIES;
    private final int value;

    static {
        // Cached at class load so that getEntries returns the same list on every call.
        ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    private ViewType(int value) {
        this.value = value;
    }

    @NotNull
    public static EnumEntries<ViewType> getEntries() {
        return ENTRIES;
    }

    /**
     * Returns the declared code; it happens to equal ordinal() for both constants.
     */
    public final int getValue() {
        return this.value;
    }
}
