/*
 * Turns seek bar progress into the alpha of the layout's current color and keeps its red, green
 * and blue. It marks the color changed, then updates the opacity label and the preview and
 * notifies the change listener.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.colorpicker;

import writing.pen.PenToolSettings;
import writing.pen.PenManager;

import android.graphics.Color;
import android.widget.SeekBar;
import android.widget.TextView;

import app.control.ViewMetrics;

public final class CustomColorSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    public final CustomColorChangeLayout layout;

    public CustomColorSeekBarListener(CustomColorChangeLayout customColorChangeLayout) {
        this.layout = customColorChangeLayout;
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        CustomColorChangeLayout customColorChangeLayout = this.layout;
        // Progress is treated as a percent of 255: progress 50 gives 127.5, which is truncated to
        // 127.
        int alpha = (int) ((255 * progress) / 100.0f);
        int newColor = Color.argb(alpha, Color.red(customColorChangeLayout.color), Color.green(customColorChangeLayout.color), Color.blue(customColorChangeLayout.color));
        // The flag is set before the new color is stored and before the preview and listener see
        // it.
        customColorChangeLayout.colorChanged = true;
        customColorChangeLayout.color = newColor;
        PenToolSettings penToolSettings = PenManager.penList;
        // The label rounds alpha back to a percent and clamps it to 10..100. Alpha 127 gives 49.8
        // + 0.5, shown as 50, and alpha 0 shows 10.
        int percent = Math.max(10, Math.min(100, (int) ((alpha * 100) / 255.0f + 0.5f)));
        TextView textView = customColorChangeLayout.opacityText;
        // If the label view is null, only the text update is skipped; the preview and listener
        // still run.
        if (textView != null) {
            textView.setText(ViewMetrics.formatPercent(percent));
        }
        customColorChangeLayout.updatePreview();
        // The listener receives the full color with its new alpha.
        CustomColorChangeLayout.ChangeListener changeListener = customColorChangeLayout.listener;
        if (changeListener != null) {
            changeListener.onColorChanged(customColorChangeLayout.color);
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
