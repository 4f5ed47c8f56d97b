package app.display;

import gl.a_2;
import gl.b_2;

import org.jetbrains.annotations.NotNull;

public enum PresentationMode {
    MIRRORING(0),
    PRESENTATION(1);

    /**
     * Built once from values(), so entries follow declaration order.
     */
    private static final a_2<PresentationMode> entries = b_2.a(values());
    private final int value;

    PresentationMode(int value) {
        this.value = value;
    }

    @NotNull
    public static a_2<PresentationMode> getEntries() {
        return entries;
    }

    public final int getValue() {
        return value;
    }
}
