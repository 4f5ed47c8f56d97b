/*
 * Forwards preset clicks from a PresetColorAdapter holder to whichever controller that adapter
 * holds in selectedColor, and does nothing while that field is null.
 */
package app.colorpicker;

public final class ColorPickerForwarder implements PresetColorAdapter.BasePresetHolder.PresetClickListener {

    public final PresetColorAdapter host;

    public ColorPickerForwarder(PresetColorAdapter slotPickerAdapter) {
        this.host = slotPickerAdapter;
    }

    @Override
    public final void onReset() {
        // Read on each call rather than cached, so a controller put into the host later still
        // receives the events.
        ColorPickerController colorPickerController = this.host.selectedColor;
        if (colorPickerController != null) {
            colorPickerController.clear();
        }
    }

    @Override
    public final void onPresetChosen(int strokeColor, int fillColor, int position) {
        ColorPickerController colorPickerController = this.host.selectedColor;
        if (colorPickerController != null) {
            colorPickerController.setRgb(strokeColor, fillColor, position);
        }
    }
}
