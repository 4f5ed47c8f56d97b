/*
 * Turns a settings switch toggle into a write on shared static settings, choosing the setter by an
 * integer id fixed at construction. The checked state passes through unchanged to ConfigManager's
 * popup-note, cover, gesture or viewer settings, to AppSettings.extraSettings, or, for ids outside
 * the handled range, to a debug flag. Unlike the other switch listeners here, no id inverts the
 * value or maps it to a document mode. Many ids share setters, so two switches can drive one
 * value.
 */
package app.listeners;

import android.widget.CompoundButton;

import debug.DebugFlags;
import app.pdf.settings.AppSettings;
import app.settings.ConfigManager;

import com.belvirix.flexcilnote.ui.ballonpopup.eraseredit.EraserEditingLayout;
import com.belvirix.flexcilnote.writingView.writingContent.handwriting.smoothpen.SmoothPenCorrectionConfigLayout;

public final class ViewerSwitchListener implements CompoundButton.OnCheckedChangeListener {
    // Selects which settings switch this listener handles
    public final int switchId;

    /**
     * The final id ties this listener to one setter for its whole life.
     */
    public ViewerSwitchListener(int switchId) {
        this.switchId = switchId;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.switchId) {
            case 0:
                // Id 0 is the only popup-note case, writing the audio sync rendering flag.
                ConfigManager.popupNoteSettings.setAudioSyncRendering(isChecked);
                return;
            case 1:
                EraserEditingLayout.Companion.getClass();
                // Id 1 is the only cover-settings case.
                ConfigManager.coverSettings.setEraseMaskingPen(isChecked);
                return;
            case 2:
                // Ids 2 and 3 enable selecting images and shapes in gesture settings.
                ConfigManager.gestureSettings.setEnableSelectingImage(isChecked);
                return;
            case 3:
                ConfigManager.gestureSettings.setEnableSelectionShape(isChecked);
                return;
            case 4:
                // Straight-angle correction setting driven from the writing-view settings popup.
                ConfigManager.viewerSettings.setUseStraightAngleCorrection(isChecked);
                return;
            case 5:
                // Ids 5, 7 and 16 all write the gesture-mode single-finger-panning setting.
                ConfigManager.viewerSettings.setSingleFingerPanningInGesture(isChecked);
                return;
            case 6:
                // Ids 6 and 15 both write the finer-pen-thickness setting.
                ConfigManager.viewerSettings.setUseFinerPenThickness(isChecked);
                return;
            case 7:
                ConfigManager.viewerSettings.setSingleFingerPanningInGesture(isChecked);
                return;
            case 8:
                // Ids 8 and 13 both write the long-press-in-pen-mode setting.
                ConfigManager.viewerSettings.setUseLongPressInPenMode(isChecked);
                return;
            case 9:
                // Ids 9 and 17 both write the stylus-pressure setting.
                ConfigManager.viewerSettings.setUseStylusPressure(isChecked);
                return;
            case 10:
                // Id 10 is the only case writing AppSettings.extraSettings.
                AppSettings.extraSettings.setImportImages(isChecked);
                return;
            case 11:
                // Id 11 writes the ellipse detection flag.
                ConfigManager.viewerSettings.setUseEllipseDetection(isChecked);
                return;
            case 12:
                ConfigManager.viewerSettings.setCaptureWithAnnotations(isChecked);
                return;
            case 13:
                ConfigManager.viewerSettings.setUseLongPressInPenMode(isChecked);
                return;
            case 14:
                ConfigManager.viewerSettings.setShowReferenceLink(isChecked);
                return;
            case 15:
                ConfigManager.viewerSettings.setUseFinerPenThickness(isChecked);
                return;
            case 16:
                ConfigManager.viewerSettings.setSingleFingerPanningInGesture(isChecked);
                return;
            case 17:
                ConfigManager.viewerSettings.setUseStylusPressure(isChecked);
                return;
            case 18:
                // Id 18 passes the value straight to the annotation marker setting, without
                // inversion.
                ConfigManager.viewerSettings.setShowAnnotationMarker(isChecked);
                return;
            default:
                int i19 = SmoothPenCorrectionConfigLayout.MIN_WEIGHT;
                // Any id outside 0 to 18 reaches this branch and toggles the smooth pen's horizontal
                // sharpening debug flag.
                DebugFlags.horzShapen = isChecked;
                return;
        }
    }
}
