package app.filemanager.option;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Two constants coded 1 and 2, so each code is one more than its ordinal; the ordinal cannot stand
 * in for the code. Class setup builds the entries list and an empty Companion.
 */
public enum ExportType {
    EXPORT_ORIGNAL(1),
    EXPORT_FLATTEN(2);

    @NotNull
    private static final EnumEntries $ENTRIES;

    @NotNull
    public static final Companion Companion;
    private final int value;

    static {
        ExportType[] $VALUES = values();
        $ENTRIES = (EnumEntries) EnumEntriesKt.enumEntries($VALUES);
        Companion = new Companion();
    }

    @NotNull
    public static EnumEntries<ExportType> getEntries() {
        return $ENTRIES;
    }

    ExportType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }

    public static final class Companion {
    }
}
