package app.colorpicker;

import org.jetbrains.annotations.NotNull;

/**
 * Order of the constants fixes their ordinals; NONE comes first.
 */
public enum ColorFormat {
    NONE,
    RGB,
    HEX,
    OUTSIDE;

    @NotNull
    public static gl.a_2<ColorFormat> getEntries() {
        return $ENTRIES;
    }

    private static final gl.a_2 $ENTRIES = gl.b_2.a(values());
}
