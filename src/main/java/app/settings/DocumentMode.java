/*
 * Two document modes, SINGLE_DOCUMENT 0 and MULTIPLE_DOCUMENT 1, each holding an int code equal to
 * its ordinal; getEntries returns them in declaration order.
 */
package app.settings;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import org.jetbrains.annotations.NotNull;

public enum DocumentMode {
    SINGLE_DOCUMENT(0),
    MULTIPLE_DOCUMENT(1);

    private static final EnumEntries<DocumentMode> entries = EnumEntriesKt.enumEntries(values());
    private final int value;

    DocumentMode(int value) {
        this.value = value;
    }

    @NotNull
    public static EnumEntries<DocumentMode> getEntries() {
        return entries;
    }

    public final int getValue() {
        return value;
    }
}
