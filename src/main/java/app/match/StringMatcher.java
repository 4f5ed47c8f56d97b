/*
 * Tests strings for a match. reset clears any state an implementer keeps.
 */
package app.match;

import org.jetbrains.annotations.NotNull;

public interface StringMatcher {
    boolean matches(@NotNull String input);

    void reset();
}
