package app.settings;

import gl.a_2;
import gl.b_2;

import org.jetbrains.annotations.NotNull;

public enum DocumentMode {
    SINGLE_DOCUMENT(0),
    MULTIPLE_DOCUMENT(1);

    /**
     * Built once from values(), so entries follow declaration order.
     */
    private static final a_2<DocumentMode> entries = b_2.a(values());
    private final int value;

    DocumentMode(int value) {
        this.value = value;
    }

    @NotNull
    public static a_2<DocumentMode> getEntries() {
        return entries;
    }

    public final int getValue() {
        return value;
    }
}
