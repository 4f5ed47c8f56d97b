/*
 * Three constants with int codes 0, 1 and 2 in declaration order, returned by getValue. Class
 * initialization builds the entries list that getEntries exposes, and an empty Companion object.
 */
package app.filemanager.option;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PopupDisplayMode {
    SPLIT_LEFT(0),
    SPLIT_RIGHT(1),
    FLOATING(2);

    @NotNull
    private static final EnumEntries $ENTRIES;

    @NotNull
    public static final Companion Companion;
    private final int value;

    static {
        PopupDisplayMode[] $VALUES = values();
        $ENTRIES = (EnumEntries) EnumEntriesKt.enumEntries($VALUES);
        Companion = new Companion();
    }

    @NotNull
    public static EnumEntries<PopupDisplayMode> getEntries() {
        return $ENTRIES;
    }

    PopupDisplayMode(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }

    public static final class Companion {
    }
}
