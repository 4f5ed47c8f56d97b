package app.colorpicker;

import org.jetbrains.annotations.NotNull;

/**
 * Each constant carries an explicit int value that is independent of its ordinal.
 */
public enum ColorPresetType {

    BASIC(0),
    STANDARD(1),
    CUSTOM(2),
    /**
     * SIZE has value 3, one more than the last real type.
     */
    SIZE(3);

    private final int value;

    @NotNull
    public static gl.a_2<ColorPresetType> getEntries() {
        return $ENTRIES;
    }

    ColorPresetType(int i) {
        this.value = i;
    }

    public final int getValue() {
        return this.value;
    }

    private static final gl.a_2 $ENTRIES = gl.b_2.a(values());
}
