package app.drawing;

import org.jetbrains.annotations.NotNull;

/**
 * Path segment kinds with fixed codes 0 to 2, read through getValue.
 */
public enum SegmentType {
    Move(0),
    LineTo(1),
    BezierTo(2),;

    private static final gl.a_2 $ENTRIES = gl.b_2.a(values());

    SegmentType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }

    private final int value;

    @NotNull
    public static gl.a_2<SegmentType> getEntries() {
        return $ENTRIES;
    }

}
