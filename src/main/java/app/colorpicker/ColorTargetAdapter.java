/*
 * Routes a picked color to the editor's stroke or fill refresh, choosing by the editor's colorType
 * at the moment of the call.
 */
package app.colorpicker;

public final class ColorTargetAdapter implements ColorPickerAdapter.ColorPickerViewHolder.OnColorSelectedListener {

    public final ColorPickerAdapter editor;

    public ColorTargetAdapter(ColorPickerAdapter dualColorPreviewEditor) {
        this.editor = dualColorPreviewEditor;
    }

    @Override
    public final void onColorSelected(int color) {
        ShapeColorTarget shapeColorTarget = this.editor.colorType;
        // Any value other than SHAPE_STROKE, null included, takes the fill branch.
        if (shapeColorTarget == ShapeColorTarget.SHAPE_STROKE) {
            this.editor.refreshStrokeSelection(Integer.valueOf(color));
        } else {
            this.editor.refreshFillSelection(Integer.valueOf(color));
        }
    }

}
