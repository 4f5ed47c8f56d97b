/*
 * Three constants coded 0 to 2 in declaration order, so PAGE holds 0 and LOW holds 2. The static
 * block prepares the entries list for getEntries and creates an empty Companion.
 */
package app.filemanager.option;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PrivacyLevel {
    PAGE(0),
    HIGH(1),
    LOW(2);

    @NotNull
    private static final EnumEntries $ENTRIES;

    @NotNull
    public static final Companion Companion;
    private final int value;

    static {
        PrivacyLevel[] $VALUES = values();
        $ENTRIES = (EnumEntries) EnumEntriesKt.enumEntries($VALUES);
        Companion = new Companion();
    }

    @NotNull
    public static EnumEntries<PrivacyLevel> getEntries() {
        return $ENTRIES;
    }

    PrivacyLevel(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }

    public static final class Companion {
    }
}
