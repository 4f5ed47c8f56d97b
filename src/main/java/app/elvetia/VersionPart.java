/*
 * Enumerates MAJOR, MIDDLE and MINOR, each with a fixed index (0, 1 and 2) returned by getValue.
 * getEntries returns the cached Kotlin entries in that order.
 */
package app.elvetia;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import org.jetbrains.annotations.NotNull;

public enum VersionPart {
    MAJOR(0),
    MIDDLE(1),
    MINOR(2);

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final int value;

    @NotNull
    public static EnumEntries<VersionPart> getEntries() {
        return $ENTRIES;
    }

    public final int getValue() {
        return this.value;
    }

    VersionPart(int v) {
        this.value = v;
    }
}
