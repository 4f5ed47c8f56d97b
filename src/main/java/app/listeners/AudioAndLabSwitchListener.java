/*
 * Turns a settings switch toggle into a write on a shared settings object, with the target chosen
 * by an integer id given at construction. Each instance handles one id, and the checked state goes
 * to setters on ConfigManager's popup-note, cover, gesture or viewer settings, on
 * AppSettings.extraSettings, on the pen list, or on a debug flag. Most ids pass the boolean
 * through unchanged, but id 0 maps it to a document mode and id 18 inverts it. The settings are
 * static fields, so every listener writes the same shared state and the last toggle wins.
 */
package app.listeners;

import android.widget.CompoundButton;

import debug.DebugFlags;
import app.pdf.settings.AppSettings;
import app.settings.ConfigManager;
import app.settings.DocumentMode;

import com.belvirix.flexcilnote.ui.ballonpopup.eraseredit.EraserEditingLayout;
import com.belvirix.flexcilnote.writingView.writingContent.handwriting.smoothpen.SmoothPenCorrectionConfigLayout;

import writing.pen.PenManager;

public final class AudioAndLabSwitchListener implements CompoundButton.OnCheckedChangeListener {
    // Selects which settings switch this listener handles
    public final int switchId;

    /**
     * The id is final, so a listener always routes to the same setter; switches that need
     * different settings need separate instances.
     */
    public AudioAndLabSwitchListener(int switchId) {
        this.switchId = switchId;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.switchId) {
            case 0:
                // Id 0 maps the boolean to a document mode: checked gives multiple-document audio
                // recording, unchecked gives single-document.
                if (isChecked) {
                    ConfigManager.popupNoteSettings.setAudioRecordingType(DocumentMode.MULTIPLE_DOCUMENT);
                    return;
                } else {
                    ConfigManager.popupNoteSettings.setAudioRecordingType(DocumentMode.SINGLE_DOCUMENT);
                    return;
                }
            case 1:
                EraserEditingLayout.Companion.getClass();
                // Id 1 is the only case writing cover settings.
                ConfigManager.coverSettings.setEraseHighlighter(isChecked);
                return;
            case 2:
                EraserEditingLayout.Companion.getClass();
                // Id 2 is the only case that writes to PenManager.penList instead of a settings
                // object.
                PenManager.penList.setAutoDeselectAndRefresh(isChecked);
                return;
            case 3:
                // Ids 3 and 4 write the gesture settings' highlighter and sticky-note selection
                // flags.
                ConfigManager.gestureSettings.setEnableSelectingHighlighter(isChecked);
                return;
            case 4:
                ConfigManager.gestureSettings.setEnableSelectionStickynote(isChecked);
                return;
            case 5:
                ConfigManager.viewerSettings.setUseFinerPenThickness(isChecked);
                return;
            case 6:
                // Ids 6, 10 and 21 all write the same ignore-back-button setting with the same
                // second argument.
                ConfigManager.viewerSettings.setIgnoreBackButton(isChecked, true);
                return;
            case 7:
                ConfigManager.viewerSettings.setUseStylusPressure(isChecked);
                return;
            case 8:
                // Ids 8 and 19 both write the capture-with-annotations setting.
                ConfigManager.viewerSettings.setCaptureWithAnnotations(isChecked);
                return;
            case 9:
                ConfigManager.viewerSettings.setUseWritingModeEraserGesture(isChecked);
                return;
            case 10:
                ConfigManager.viewerSettings.setIgnoreBackButton(isChecked, true);
                return;
            case 11:
                // Id 11 and id 0 are the only popup-note settings cases.
                ConfigManager.popupNoteSettings.setAddSyncDataInAudioPlaying(isChecked);
                return;
            case 12:
                // Id 12 is the only case that writes AppSettings.extraSettings rather than
                // ConfigManager.
                AppSettings.extraSettings.setImportDrawings(isChecked);
                return;
            case 13:
                // Ids 13 and 14 write separate polygon and polyline detection flags.
                ConfigManager.viewerSettings.setUsePolygonDetection(isChecked);
                return;
            case 14:
                ConfigManager.viewerSettings.setUsePolylineDetection(isChecked);
                return;
            case 15:
                ConfigManager.viewerSettings.setUseMaskingAnswerPopup(isChecked);
                return;
            case 16:
                ConfigManager.viewerSettings.setUseStylus(isChecked);
                return;
            case 17:
                ConfigManager.viewerSettings.setShowStatusBar(isChecked);
                return;
            case 18:
                // This setting is inverted: a checked switch shows all annotations.
                ConfigManager.viewerSettings.setHideAllAnnotations(!isChecked);
                return;
            case 19:
                ConfigManager.viewerSettings.setCaptureWithAnnotations(isChecked);
                return;
            case 20:
                ConfigManager.viewerSettings.setUseLongPressInPenMode(isChecked);
                return;
            case 21:
                ConfigManager.viewerSettings.setIgnoreBackButton(isChecked, true);
                return;
            case 22:
                ConfigManager.viewerSettings.setShowReferenceLink(isChecked);
                return;
            default:
                // Any id outside 0 to 22 reaches this branch and toggles the smooth pen's stroke-only
                // debug flag.
                int i22 = SmoothPenCorrectionConfigLayout.MIN_WEIGHT;
                DebugFlags.strokeOnly = isChecked;
                return;
        }
    }
}
