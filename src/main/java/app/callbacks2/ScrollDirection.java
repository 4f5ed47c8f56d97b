/*
 * Two scroll directions, each with a fixed int code: up is 0 and down is 1.
 */
package app.callbacks2;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import org.jetbrains.annotations.NotNull;

public enum ScrollDirection {
    SCROLL_UP(0),
    SCROLL_DOWN(1);
    
    @NotNull
    private static final EnumEntries ENTRIES;
    private final int value;

    static {
        // Cached once at class load, so getEntries does not build a new array each call the way
        // values() does.
        ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    private ScrollDirection(int value) {
        this.value = value;
    }

    @NotNull
    public static EnumEntries<ScrollDirection> getEntries() {
        return ENTRIES;
    }

    public final int getValue() {
        return this.value;
    }
}
