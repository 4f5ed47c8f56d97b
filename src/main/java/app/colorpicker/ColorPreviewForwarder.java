/*
 * Turns a preview event into a long click on a ColorSelectionForwarder, which sets the color
 * without refreshing the selection.
 */
package app.colorpicker;

public final class ColorPreviewForwarder implements ColorPreviewListener {

    public final ColorPaletteAdapter.BaseColorHolder.ColorSelectListener listener;

    public ColorPreviewForwarder(ColorSelectionForwarder colorSelectListener) {
        this.listener = colorSelectListener;
    }

    @Override
    public final void onPreview(int color) {
        this.listener.onColorLongClick(color);
    }

}
