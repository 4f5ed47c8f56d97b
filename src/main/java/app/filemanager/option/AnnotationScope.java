/*
 * Three constants with codes 0, 1 and 2 matching their order, exposed by getValue. The entries
 * list is created once in the static block and returned by getEntries.
 */
package app.filemanager.option;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AnnotationScope {
    ALL(0),
    PDFS(1),
    NOTES(2);

    @NotNull
    private static final EnumEntries $ENTRIES;
    private final int value;

    static {
        AnnotationScope[] $VALUES = values();
        $ENTRIES = (EnumEntries) EnumEntriesKt.enumEntries($VALUES);
    }

    @NotNull
    public static EnumEntries<AnnotationScope> getEntries() {
        return $ENTRIES;
    }

    AnnotationScope(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }
}
