/*
 * Holds a fixed array of twelve attribute resource ids: the Android framework's orientation,
 * clipToPadding and descendantFocusability, followed by nine numeric ids.
 */
package app.theme;

public final class ThemeAttributes {
    // Attribute ids: framework attributes first, then the app's own.
    public final static int[] themeAttributes = new int[] {
            android.R.attr.orientation,
            android.R.attr.clipToPadding,
            android.R.attr.descendantFocusability,
            2130903544,
            2130903545,
            2130903546,
            2130903547,
            2130903548,
            2130903713,
            2130904073,
            2130904142,
            2130904157
    };
}
