/*
 * Maps a settings switch toggle to one write on shared static settings, with the target picked by
 * an integer id fixed at construction. The checked state goes to ConfigManager's popup-note,
 * cover, gesture or viewer settings, to AppSettings.extraSettings, or to a debug flag. Id 9 turns
 * the boolean into a document mode and id 18 inverts it; every other id passes it through
 * unchanged. Several ids share a setter, so toggling either of two such switches overwrites the
 * same value.
 */
package app.listeners;

import android.widget.CompoundButton;

import debug.DebugFlags;
import app.pdf.settings.AppSettings;
import app.settings.ConfigManager;
import app.settings.DocumentMode;

import com.belvirix.flexcilnote.ui.ballonpopup.eraseredit.EraserEditingLayout;
import com.belvirix.flexcilnote.writingView.writingContent.handwriting.smoothpen.SmoothPenCorrectionConfigLayout;

public final class DocumentSwitchListener implements CompoundButton.OnCheckedChangeListener {
    // Selects which settings switch this listener handles
    public final int switchId;

    /**
     * One listener serves one id; because the field is final, that routing never changes.
     */
    public DocumentSwitchListener(int switchId) {
        this.switchId = switchId;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.switchId) {
            case 0:
                // Id 0 writes the popup-note flag for adding sync data during audio playback.
                ConfigManager.popupNoteSettings.setAddSyncDataInAudioPlaying(isChecked);
                return;
            case 1:
                EraserEditingLayout.Companion.getClass();
                // When checked, the eraser also erases shapes.
                ConfigManager.coverSettings.setEraseShape(isChecked);
                return;
            case 2:
                // Id 2 is the only gesture-settings case, enabling text box selection.
                ConfigManager.gestureSettings.setEnableSelectingTextBox(isChecked);
                return;
            case 3:
                ConfigManager.viewerSettings.setUseMaskingAnswerPopup(isChecked);
                return;
            case 4:
                // Ids 4, 7 and 16 all write the pen-mode single-finger-panning setting.
                ConfigManager.viewerSettings.setSingleFingerPanning(isChecked);
                return;
            case 5:
                ConfigManager.viewerSettings.setUseLongPressInPenMode(isChecked);
                return;
            case 6:
                // Ids 6 and 15 both write the straight-angle-correction setting.
                ConfigManager.viewerSettings.setUseStraightAngleCorrection(isChecked);
                return;
            case 7:
                ConfigManager.viewerSettings.setSingleFingerPanning(isChecked);
                return;
            case 8:
                // Ids 8 and 17 both write the use-stylus setting.
                ConfigManager.viewerSettings.setUseStylus(isChecked);
                return;
            case 9:
                // Id 9 maps checked to multiple-document and unchecked to single-document audio
                // recording.
                if (isChecked) {
                    ConfigManager.popupNoteSettings.setAudioRecordingType(DocumentMode.MULTIPLE_DOCUMENT);
                    return;
                } else {
                    ConfigManager.popupNoteSettings.setAudioRecordingType(DocumentMode.SINGLE_DOCUMENT);
                    return;
                }
            case 10:
                // Ids 10 and 11 are the only cases writing AppSettings.extraSettings, for import
                // indexing and sticky-note import.
                AppSettings.extraSettings.setUseImportIndexing(isChecked);
                return;
            case 11:
                AppSettings.extraSettings.setImportStickyNote(isChecked);
                return;
            case 12:
                ConfigManager.viewerSettings.setUseFinerPenThickness(isChecked);
                return;
            case 13:
                // Id 13 writes the gesture-mode panning flag, a different setter from the pen-mode
                // one behind ids 4, 7 and 16.
                ConfigManager.viewerSettings.setSingleFingerPanningInGesture(isChecked);
                return;
            case 14:
                ConfigManager.viewerSettings.setShowAnnotationMarker(isChecked);
                return;
            case 15:
                ConfigManager.viewerSettings.setUseStraightAngleCorrection(isChecked);
                return;
            case 16:
                ConfigManager.viewerSettings.setSingleFingerPanning(isChecked);
                return;
            case 17:
                ConfigManager.viewerSettings.setUseStylus(isChecked);
                return;
            case 18:
                // This setting is inverted: a checked switch shows all annotations.
                ConfigManager.viewerSettings.setHideAllAnnotations(!isChecked);
                return;
            default:
                // Any id outside 0 to 18 reaches this branch and toggles the removed-points debug flag.
                int i19 = SmoothPenCorrectionConfigLayout.MIN_WEIGHT;
                DebugFlags.removedPoints = isChecked;
                return;
        }
    }
}
