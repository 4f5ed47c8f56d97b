/*
 * Eight constants paired by name with U and D suffixes, coded 0 to 7 in declaration order and read
 * through getValue. getEntries hands back the entries list built once at class load.
 */
package app.filemanager.option;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum DocumentSortType {
    NAME_U(0),
    NAME_D(1),
    MODIFIED_U(2),
    MODIFIED_D(3),
    CREATED_U(4),
    CREATED_D(5),
    SIZE_U(6),
    SIZE_D(7);

    @NotNull
    private static final EnumEntries $ENTRIES;
    private final int value;

    static {
        DocumentSortType[] $VALUES = values();
        $ENTRIES = (EnumEntries) EnumEntriesKt.enumEntries($VALUES);
    }

    @NotNull
    public static EnumEntries<DocumentSortType> getEntries() {
        return $ENTRIES;
    }

    DocumentSortType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }
}
