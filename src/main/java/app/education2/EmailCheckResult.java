package app.education2;

import org.jetbrains.annotations.NotNull;

/**
 * Outcome of checking an email value, from empty input through to valid.
 */
public enum EmailCheckResult {
    EMPTY,
    INVALID_LENGTH,
    INCLUDE_INVALID_CHAR,
    VALID;

    private static final gl.a_2 $ENTRIES = gl.b_2.a(values());

    @NotNull
    public static gl.a_2<EmailCheckResult> getEntries() {
        return $ENTRIES;
    }
}
