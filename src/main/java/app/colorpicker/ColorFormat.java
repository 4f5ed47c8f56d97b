/*
 * Enum of four color formats, NONE, RGB, HEX and OUTSIDE, with a Kotlin-style entries list over
 * its constants.
 */
package app.colorpicker;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import org.jetbrains.annotations.NotNull;

public enum ColorFormat {
    NONE,
    RGB,
    HEX,
    OUTSIDE;

    @NotNull
    public static EnumEntries<ColorFormat> getEntries() {
        return $ENTRIES;
    }

    /**
     * Declared after the constants, so values() already holds all four when this list is built.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
