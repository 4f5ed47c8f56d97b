/*
 * Three edit states, each with a fixed int code from 0 to 2 that getValue returns, and getEntries
 * gives the list of all constants built once when the class loads.
 */
package app.editing;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import org.jetbrains.annotations.NotNull;

public enum TextEditMode {
    NONE(0),
    TEXT_EDITING(1),
    TEXT_EDITINGNEW(2);

    private static final EnumEntries $ENTRIES;
    /**
     * Codes follow declaration order, so each value equals its ordinal.
     */
    private final int value;

    static {
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    private TextEditMode(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }

    @NotNull
    public static EnumEntries<TextEditMode> getEntries() {
        return $ENTRIES;
    }
}
