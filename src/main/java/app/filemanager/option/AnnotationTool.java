/*
 * Four constants, each holding a fixed int code from 0 to 3 in declaration order. The static block
 * first builds the entries list that getEntries returns, then creates the empty Companion object.
 */
package app.filemanager.option;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AnnotationTool {
    ANNOTATION(0),
    ALL(1),
    LINK(2),
    MASKING(3);

    @NotNull
    private static final EnumEntries $ENTRIES;

    @NotNull
    public static final Companion Companion;
    private final int value;

    static {
        AnnotationTool[] $VALUES = values();
        $ENTRIES = (EnumEntries) EnumEntriesKt.enumEntries($VALUES);
        Companion = new Companion();
    }

    @NotNull
    public static EnumEntries<AnnotationTool> getEntries() {
        return $ENTRIES;
    }

    AnnotationTool(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }

    public static final class Companion {
    }
}
