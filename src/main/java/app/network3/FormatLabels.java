/*
 * Builds one fixed string by formatting four literal fragments, each filling its %s slots from the
 * given arguments, and joining them in order with no separators.
 */
package app.network3;

import org.jetbrains.annotations.NotNull;

public final class FormatLabels {

    // Assembles the label from four formatted parts.
    @NotNull
    public static String formatLabel() {
        String s1 = String.format("%s0%s6gUeCD728BJ", "E", "E");
        String s2 = String.format("%so%stjgR8", "P", "P");
        String s3 = String.format("kZpsEIespH%smO", 5);
        String s4 = String.format("DId%sc", "M");

        return String.format(
                "%s%s%s%s", s1, s2, s3, s4
        );
    }

}
