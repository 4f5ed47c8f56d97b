package app.text;

import androidx.activity.b_2;

import org.jetbrains.annotations.NotNull;

/**
 * Builds labels by nesting format calls and joining three pieces with "%s%s%s".
 */
public final class FormatStrings {
    @NotNull
    public static String buildFirstLabel() {
        return b_2.k(new Object[]{b_2.k(new Object[]{3, 3}, 2, "8etnmCsL%dsM%dyCA", "format(...)"), b_2.k(new Object[]{0, 0, 3}, 3, "xrXAg%di%dod%doLcy", "format(...)"), b_2.k(new Object[]{4, 6}, 2, "LX%dfIE%dPZJ", "format(...)")}, 3, "%s%s%s", "format(...)");
    }

    @NotNull
    public static String buildSecondLabel() {
        return b_2.k(new Object[]{b_2.k(new Object[]{0, 4}, 2, "Lk%dsXxFzod%dOESj", "format(...)"), b_2.k(new Object[]{3, 7, 4, 3}, 4, "%dJgQ%dKUtz%dlMdWT1G%d", "format(...)"), b_2.k(new Object[]{"A"}, 1, "JOyWfn%s", "format(...)")}, 3, "%s%s%s", "format(...)");
    }
}
