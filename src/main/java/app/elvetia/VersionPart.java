package app.elvetia;

import gl.a_2;
import gl.b_2;

import org.jetbrains.annotations.NotNull;

/**
 * Enum order matches value, from MAJOR = 0 to MINOR = 2.
 */
public enum VersionPart {
    MAJOR(0),
    MIDDLE(1),
    MINOR(2);

    private static final a_2 $ENTRIES = b_2.a(values());
    private final int value;

    @NotNull
    public static a_2<VersionPart> getEntries() {
        return $ENTRIES;
    }

    public final int getValue() {
        return this.value;
    }

    /**
     * The value is fixed per constant and does not depend on ordinal().
     */
    VersionPart(int v) {
        this.value = v;
    }
}
