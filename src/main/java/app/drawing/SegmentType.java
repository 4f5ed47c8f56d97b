/*
 * Names three kinds of path segment, each with a fixed int code equal to its ordinal (0, 1, 2).
 * getEntries returns the entries list built once when the enum loads.
 */
package app.drawing;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import org.jetbrains.annotations.NotNull;

public enum SegmentType {
    Move(0),
    LineTo(1),
    BezierTo(2),;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    SegmentType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }

    private final int value;

    @NotNull
    public static EnumEntries<SegmentType> getEntries() {
        return $ENTRIES;
    }

}
