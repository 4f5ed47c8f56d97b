/*
 * Four constants holding codes 0 to 3 in declaration order, read through getValue. The static
 * initializer creates the entries list returned by getEntries, then the empty Companion instance.
 */
package app.filemanager.option;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum InputMode {
    READING(0),
    GESTURE(1),
    PEN(2),
    MASKING(3);

    @NotNull
    private static final EnumEntries $ENTRIES;

    @NotNull
    public static final Companion Companion;
    private final int value;

    static {
        InputMode[] $VALUES = values();
        $ENTRIES = (EnumEntries) EnumEntriesKt.enumEntries($VALUES);
        Companion = new Companion();
    }

    @NotNull
    public static EnumEntries<InputMode> getEntries() {
        return $ENTRIES;
    }

    InputMode(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }

    public static final class Companion {
    }
}
