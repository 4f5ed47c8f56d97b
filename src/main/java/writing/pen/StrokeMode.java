/*
 * Three stroke modes, each carrying an int code (0, 1, 2) that getValue returns; getEntries
 * returns a list built once from values().
 */
package writing.pen;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import org.jetbrains.annotations.NotNull;

public enum StrokeMode {
    NONE(0),
    PEN(1),
    ZIGZAG(2);

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
    private final int value;

    StrokeMode(int value) {
        this.value = value;
    }

    @NotNull
    public static EnumEntries<StrokeMode> getEntries() {
        return entries;
    }

    public final int getValue() {
        return this.value;
    }
}
