/*
 * Receives a chosen color, or a click on a view with a possibly null color.
 */
package app.colorpicker;

import android.view.View;

import org.jetbrains.annotations.NotNull;

public interface ColorSwatchListener {
    void onColorSelected(int color);

    void onItemClick(@NotNull View view, Integer color);
}
