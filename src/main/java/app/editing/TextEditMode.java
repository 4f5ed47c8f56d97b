package app.editing;

import org.jetbrains.annotations.NotNull;

/**
 * Text edit state, each with a fixed integer value.
 */
public enum TextEditMode {
    NONE(0),
    TEXT_EDITING(1),
    TEXT_EDITINGNEW(2);

    private static final gl.a_2 $ENTRIES;
    private final int value;

    static {
        $ENTRIES = gl.b_2.a(values());
    }

    private TextEditMode(int value) {
        this.value = value;
    }

    /**
     * Gives the fixed integer, which stays the same even if the constants are reordered.
     */
    public final int getValue() {
        return this.value;
    }

    @NotNull
    public static gl.a_2<TextEditMode> getEntries() {
        return $ENTRIES;
    }
}
