/*
 * Applies one alpha from seek bar progress to both the stroke and fill colors of a shape color
 * editor. It then refreshes the opacity label and the preview. Finally it reports the alpha,
 * whichever colors are flagged as changed, and the dash type to the editing listener.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.colorpicker;

import writing.pen.PenToolSettings;
import writing.pen.PenManager;

import android.graphics.Color;
import android.widget.SeekBar;
import android.widget.TextView;

import app.control.ViewMetrics;

public final class CustomShapeColorSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    public final CustomShapeColorChangeLayout layout;

    public CustomShapeColorSeekBarListener(CustomShapeColorChangeLayout customShapeColorChangeLayout) {
        this.layout = customShapeColorChangeLayout;
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        CustomShapeColorChangeLayout customShapeColorChangeLayout = this.layout;
        // This uses the same percent-to-alpha mapping as the plain color picker: progress 20 gives
        // 255 * 20 / 100 = 51, and progress 100 gives 255.
        int alpha = (int) ((255 * progress) / 100.0f);
        // strokeAlpha is stored first because newFillColor on the next lines reads it back.
        customShapeColorChangeLayout.strokeAlpha = alpha;
        int newStrokeColor = Color.argb(alpha, Color.red(customShapeColorChangeLayout.mStrokeColor), Color.green(customShapeColorChangeLayout.mStrokeColor), Color.blue(customShapeColorChangeLayout.mStrokeColor));
        int newFillColor = Color.argb(customShapeColorChangeLayout.strokeAlpha, Color.red(customShapeColorChangeLayout.fillColor), Color.green(customShapeColorChangeLayout.fillColor), Color.blue(customShapeColorChangeLayout.fillColor));
        customShapeColorChangeLayout.mStrokeColor = newStrokeColor;
        int currentFillColor = customShapeColorChangeLayout.fillColor;
        // A fill color of exactly 0 is passed through unchanged, so it does not become 0x80000000
        // at alpha 128; any other fill takes the new alpha.
        if (currentFillColor == 0) {
            customShapeColorChangeLayout.setEditingFillColor(currentFillColor);
        } else {
            customShapeColorChangeLayout.setEditingFillColor(newFillColor);
        }
        PenToolSettings penToolSettings = PenManager.penList;
        // The label percent is rounded from alpha and clamped to 10..100. Alpha 51 gives 20.0 +
        // 0.5, shown as 20, and alpha 0 shows 10.
        int percent = Math.max(10, Math.min(100, (int) ((customShapeColorChangeLayout.strokeAlpha * 100) / 255.0f + 0.5f)));
        TextView textView = customShapeColorChangeLayout.opacityText;
        if (textView != null) {
            textView.setText(ViewMetrics.formatPercent(percent));
        }
        // The changed flag is set before refreshPreview and the listener call run.
        customShapeColorChangeLayout.isColorChanged = true;
        customShapeColorChangeLayout.refreshPreview();
        CustomShapeColorChangeLayout.ShapeEditingListener shapeEditingListener = customShapeColorChangeLayout.changeListener;
        if (shapeEditingListener != null) {
            // Stroke and fill colors are sent only when their own changed flags are set, otherwise
            // null. The alpha and dash type are always sent.
            shapeEditingListener.onColorsChanged(customShapeColorChangeLayout.strokeAlpha, customShapeColorChangeLayout.isStrokeColorChanged ? Integer.valueOf(customShapeColorChangeLayout.mStrokeColor) : null, customShapeColorChangeLayout.isFillColorChanged ? Integer.valueOf(customShapeColorChangeLayout.fillColor) : null, customShapeColorChangeLayout.dashType);
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
