/*
 * Builds two labels. Each label formats three pieces with integer or string arguments, then joins
 * the pieces in order with "%s%s%s".
 */
package app.text;

import androidx.activity.ValueUtils;

import org.jetbrains.annotations.NotNull;

public final class FormatStrings {
    @NotNull
    public static String buildFirstLabel() {
        // Each inner call passes an argument array together with a count equal to the placeholders
        // in its pattern; the outer call then concatenates the three results.
        return ValueUtils.formatChecked(new Object[]{ValueUtils.formatChecked(new Object[]{3, 3}, 2, "8etnmCsL%dsM%dyCA", "format(...)"), ValueUtils.formatChecked(new Object[]{0, 0, 3}, 3, "xrXAg%di%dod%doLcy", "format(...)"), ValueUtils.formatChecked(new Object[]{4, 6}, 2, "LX%dfIE%dPZJ", "format(...)")}, 3, "%s%s%s", "format(...)");
    }

    @NotNull
    public static String buildSecondLabel() {
        return ValueUtils.formatChecked(new Object[]{ValueUtils.formatChecked(new Object[]{0, 4}, 2, "Lk%dsXxFzod%dOESj", "format(...)"), ValueUtils.formatChecked(new Object[]{3, 7, 4, 3}, 4, "%dJgQ%dKUtz%dlMdWT1G%d", "format(...)"), ValueUtils.formatChecked(new Object[]{"A"}, 1, "JOyWfn%s", "format(...)")}, 3, "%s%s%s", "format(...)");
    }
}
