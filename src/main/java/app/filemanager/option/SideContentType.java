/*
 * Four constants holding codes 0 to 3, matching their declaration order and read through getValue.
 * At class load the entries list returned by getEntries is built, followed by an empty Companion
 * instance.
 */
package app.filemanager.option;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SideContentType {
    NAVIGATION(0),
    OUTLINE(1),
    BOOKMARK(2),
    ANNOTATION(3);

    @NotNull
    private static final EnumEntries $ENTRIES;

    @NotNull
    public static final Companion Companion;
    private final int value;

    static {
        SideContentType[] $VALUES = values();
        $ENTRIES = (EnumEntries) EnumEntriesKt.enumEntries($VALUES);
        Companion = new Companion();
    }

    @NotNull
    public static EnumEntries<SideContentType> getEntries() {
        return $ENTRIES;
    }

    SideContentType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }

    public static final class Companion {
    }
}
