/*
 * Singleton palette of twelve opaque stroke colors, built once in the static initializer when the
 * class is first used.
 */
package app.colorpicker;

import android.graphics.Color;

import org.jetbrains.annotations.NotNull;

public final class StrokeColorPalette extends ColorPalette {

    @NotNull
    public static final StrokeColorPalette INSTANCE;

    static {
        StrokeColorPalette strokeColorPalette = new StrokeColorPalette();
        INSTANCE = strokeColorPalette;
        // Color.argb packs alpha, red, green and blue into one int as 0xAARRGGBB; this first entry
        // becomes 0xFFE02020 at index 0.
        strokeColorPalette.add(Color.argb(255, 224, 32, 32));
        strokeColorPalette.add(Color.argb(255, 250, 100, 0));
        strokeColorPalette.add(Color.argb(255, 247, 181, 0));
        strokeColorPalette.add(Color.argb(255, 109, 212, 0));
        strokeColorPalette.add(Color.argb(255, 68, 215, 182));
        strokeColorPalette.add(Color.argb(255, 50, 197, 255));
        strokeColorPalette.add(Color.argb(255, 0, 145, 255));
        strokeColorPalette.add(Color.argb(255, 98, 54, 255));
        strokeColorPalette.add(Color.argb(255, 182, 32, 224));
        strokeColorPalette.add(Color.argb(255, 109, 114, 120));
        // Indexes 10 and 11 have every channel at 255 and at 0 in turn; getColorAt(12) returns -1.
        strokeColorPalette.add(Color.argb(255, 255, 255, 255));
        strokeColorPalette.add(Color.argb(255, 0, 0, 0));
    }

}
