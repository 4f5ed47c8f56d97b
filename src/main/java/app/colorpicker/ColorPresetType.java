/*
 * Preset categories, each carrying an int equal to its ordinal: BASIC 0, STANDARD 1, CUSTOM 2 and
 * SIZE 3.
 */
package app.colorpicker;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import org.jetbrains.annotations.NotNull;

public enum ColorPresetType {

    BASIC(0),
    STANDARD(1),
    CUSTOM(2),
    /**
     * SIZE holds 3, the count of the three constants declared before it.
     */
    SIZE(3);

    private final int value;

    @NotNull
    public static EnumEntries<ColorPresetType> getEntries() {
        return $ENTRIES;
    }

    ColorPresetType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
