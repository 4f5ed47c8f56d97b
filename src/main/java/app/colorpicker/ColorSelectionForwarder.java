/*
 * Applies palette clicks to the ColorPaletteAdapter's current selectedColor accessor. The accessor
 * is read on each call, and when it is null the color update is skipped.
 */
package app.colorpicker;

public final class ColorSelectionForwarder implements ColorPaletteAdapter.BaseColorHolder.ColorSelectListener {

    public final ColorPaletteAdapter host;

    public ColorSelectionForwarder(ColorPaletteAdapter colorPaletteAdapter) {
        this.host = colorPaletteAdapter;
    }

    @Override
    public final void onColorClick(int color) {
        ColorValueAccessor colorValueAccessor = this.host.selectedColor;
        if (colorValueAccessor != null) {
            colorValueAccessor.setColor(color);
        }
        // Runs even when no accessor is set, so the adapter's selection refreshes after every
        // short click; long clicks skip this step.
        this.host.updateSelection();
    }

    @Override
    public final void onColorLongClick(int color) {
        ColorValueAccessor colorValueAccessor = this.host.selectedColor;
        if (colorValueAccessor != null) {
            colorValueAccessor.setColor(Integer.valueOf(color));
        }
    }
}
