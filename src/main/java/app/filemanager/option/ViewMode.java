package app.filemanager.option;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Codes 0 to 2 are assigned explicitly. Companion is created in the static block after $ENTRIES
 * and has no members.
 */
public enum ViewMode {
    FULL(0),
    MEDIUM(1),
    SIMPLY(2);

    /**
     * The editor's toolbar look for the middle step of its FULL, MEDIUM, SIMPLY cycle: pen tools,
     * side toolbars and the recording toolbar all hidden.
     */
    public static final ViewMode MINIMAL = MEDIUM;

    @NotNull
    private static final EnumEntries $ENTRIES;

    @NotNull
    public static final Companion Companion;
    private final int value;

    static {
        ViewMode[] $VALUES = values();
        $ENTRIES = (EnumEntries) EnumEntriesKt.enumEntries($VALUES);
        Companion = new Companion();
    }

    @NotNull
    public static EnumEntries<ViewMode> getEntries() {
        return $ENTRIES;
    }

    ViewMode(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }

    public static final class Companion {
    }
}
