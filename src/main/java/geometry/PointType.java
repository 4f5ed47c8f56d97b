/*
 * Point kinds, each with a fixed int code: RAW_POINT is 0, MID_POINT is 1 and SPLITED_POINT is 2.
 * getValue returns the code.
 */
package geometry;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import org.jetbrains.annotations.NotNull;

public enum PointType {
    RAW_POINT(0),
    MID_POINT(1),
    SPLITED_POINT(2);

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final int value;

    PointType(int value) {
        this.value = value;
    }

    @NotNull
    public static EnumEntries<PointType> getEntries() {
        return $ENTRIES;
    }

    public final int getValue() {
        return value;
    }
}
