/*
 * Four named outcomes: EMPTY, INVALID_LENGTH, INCLUDE_INVALID_CHAR and VALID. getEntries returns
 * the constant list built once from values().
 */
package app.education2;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import org.jetbrains.annotations.NotNull;

public enum EmailCheckResult {
    EMPTY,
    INVALID_LENGTH,
    INCLUDE_INVALID_CHAR,
    VALID;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<EmailCheckResult> getEntries() {
        return $ENTRIES;
    }
}
