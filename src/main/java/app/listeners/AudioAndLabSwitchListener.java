package app.listeners;

import android.widget.CompoundButton;

import debug.DebugFlags;
import app.pdf.settings.AppSettings;
import app.settings.ConfigManager;
import app.settings.DocumentMode;

import com.belvirix.flexcilnote.ui.ballonpopup.eraseredit.EraserEditingLayout;
import com.belvirix.flexcilnote.writingView.writingContent.handwriting.smoothpen.SmoothPenCorrectionConfigLayout;

import writing.pen.PenManager;

/**
 * One listener class serves many switches, and switchId picks the setting that the checked state
 * writes.
 */
public final class AudioAndLabSwitchListener implements CompoundButton.OnCheckedChangeListener {
    // Selects which settings switch this listener handles
    public final int switchId;

    public AudioAndLabSwitchListener(int i) {
        this.switchId = i;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        switch (this.switchId) {
            case 0:
                // A checked switch records audio across multiple documents, and an unchecked one
                // selects single-document recording.
                if (z) {
                    ConfigManager.popupNoteSettings.setAudioRecordingType(DocumentMode.MULTIPLE_DOCUMENT);
                    return;
                } else {
                    ConfigManager.popupNoteSettings.setAudioRecordingType(DocumentMode.SINGLE_DOCUMENT);
                    return;
                }
            case 1:
                EraserEditingLayout.Companion.getClass();
                ConfigManager.coverSettings.setEraseHighlighter(z);
                return;
            case 2:
                EraserEditingLayout.Companion.getClass();
                PenManager.penList.setAutoDeselectAndRefresh(z);
                return;
            case 3:
                ConfigManager.gestureSettings.setEnableSelectingHighlighter(z);
                return;
            case 4:
                ConfigManager.gestureSettings.setEnableSelectionStickynote(z);
                return;
            case 5:
                ConfigManager.viewerSettings.setUseFinerPenThickness(z);
                return;
            case 6:
                // Ids 6, 10 and 21 all write the same ignore-back-button setting with the same
                // second argument.
                ConfigManager.viewerSettings.setIgnoreBackButton(z, true);
                return;
            case 7:
                ConfigManager.viewerSettings.setUseStylusPressure(z);
                return;
            case 8:
                // Ids 8 and 19 both write the capture-with-annotations setting.
                ConfigManager.viewerSettings.setCaptureWithAnnotations(z);
                return;
            case 9:
                ConfigManager.viewerSettings.setUseWritingModeEraserGesture(z);
                return;
            case 10:
                ConfigManager.viewerSettings.setIgnoreBackButton(z, true);
                return;
            case 11:
                ConfigManager.popupNoteSettings.setAddSyncDataInAudioPlaying(z);
                return;
            case 12:
                // This id writes AppSettings rather than ConfigManager.
                AppSettings.extraSettings.setImportDrawings(z);
                return;
            case 13:
                ConfigManager.viewerSettings.setUsePolygonDetection(z);
                return;
            case 14:
                ConfigManager.viewerSettings.setUsePolylineDetection(z);
                return;
            case 15:
                ConfigManager.viewerSettings.setUseMaskingAnswerPopup(z);
                return;
            case 16:
                ConfigManager.viewerSettings.setUseStylus(z);
                return;
            case 17:
                ConfigManager.viewerSettings.setShowStatusBar(z);
                return;
            case 18:
                // This setting is inverted: a checked switch shows all annotations.
                ConfigManager.viewerSettings.setHideAllAnnotations(!z);
                return;
            case 19:
                ConfigManager.viewerSettings.setCaptureWithAnnotations(z);
                return;
            case 20:
                ConfigManager.viewerSettings.setUseLongPressInPenMode(z);
                return;
            case 21:
                ConfigManager.viewerSettings.setIgnoreBackButton(z, true);
                return;
            case 22:
                ConfigManager.viewerSettings.setShowReferenceLink(z);
                return;
            default:
                // Any id outside 0 to 22 reaches this branch and toggles the smooth pen's stroke-only
                // debug flag.
                int i22 = SmoothPenCorrectionConfigLayout.MIN_WEIGHT;
                DebugFlags.strokeOnly = z;
                return;
        }
    }
}
