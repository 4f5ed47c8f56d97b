package app.colorpicker;

import org.jetbrains.annotations.NotNull;

/**
 * Shape part a colour applies to; the order of the constants sets their ordinal values.
 */
public enum ShapeColorTarget {
    SHAPE_STROKE,
    SHAPE_FILL;

    @NotNull
    public static gl.a_2<ShapeColorTarget> getEntries() {
        return $ENTRIES;
    }

    private static final gl.a_2 $ENTRIES = gl.b_2.a(values());
}
