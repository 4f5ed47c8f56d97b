package app.listeners;

import android.widget.CompoundButton;

import debug.DebugFlags;
import app.pdf.settings.AppSettings;
import app.settings.ConfigManager;
import app.settings.DocumentMode;

import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioMoreOptionLayout;
import com.belvirix.flexcilnote.ui.ballonpopup.eraseredit.EraserEditingLayout;
import com.belvirix.flexcilnote.ui.ballonpopup.lasso.LassoConfigLayout;
import com.belvirix.flexcilnote.ui.ballonpopup.viewsettings.WritingViewSettingsLayout;
import com.belvirix.flexcilnote.ui.slideup.SettingAudioRecordLayout;
import com.belvirix.flexcilnote.ui.slideup.SettingGeneralLayout;
import com.belvirix.flexcilnote.ui.slideup.SettingViewerLayout;
import com.belvirix.flexcilnote.writingView.writingContent.handwriting.smoothpen.SmoothPenCorrectionConfigLayout;

/**
 * A shared listener for settings switches; switchId selects the setting that is written.
 */
public final class DocumentSwitchListener implements CompoundButton.OnCheckedChangeListener {
    // Selects which settings switch this listener handles
    public final int switchId;

    public DocumentSwitchListener(int i) {
        this.switchId = i;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        switch (this.switchId) {
            case 0:
                int i = AudioMoreOptionLayout.DEFAULT_VALUE;
                ConfigManager.popupNoteSettings.setAddSyncDataInAudioPlaying(z);
                return;
            case 1:
                EraserEditingLayout.Companion.getClass();
                // When checked, the eraser also erases shapes.
                ConfigManager.coverSettings.setEraseShape(z);
                return;
            case 2:
                int i2 = LassoConfigLayout.DEFAULT_VALUE;
                ConfigManager.gestureSettings.setEnableSelectingTextBox(z);
                return;
            case 3:
                int i3 = WritingViewSettingsLayout.DEFAULT_VALUE;
                ConfigManager.viewerSettings.setUseMaskingAnswerPopup(z);
                return;
            case 4:
                int i4 = WritingViewSettingsLayout.DEFAULT_VALUE;
                // Ids 4, 7 and 16 all write the pen-mode single-finger-panning setting.
                ConfigManager.viewerSettings.setSingleFingerPanning(z);
                return;
            case 5:
                int i5 = WritingViewSettingsLayout.DEFAULT_VALUE;
                ConfigManager.viewerSettings.setUseLongPressInPenMode(z);
                return;
            case 6:
                int i6 = WritingViewSettingsLayout.DEFAULT_VALUE;
                // Ids 6 and 15 both write the straight-angle-correction setting.
                ConfigManager.viewerSettings.setUseStraightAngleCorrection(z);
                return;
            case 7:
                int i7 = WritingViewSettingsLayout.DEFAULT_VALUE;
                ConfigManager.viewerSettings.setSingleFingerPanning(z);
                return;
            case 8:
                int i8 = WritingViewSettingsLayout.DEFAULT_VALUE;
                // Ids 8 and 17 both write the use-stylus setting.
                ConfigManager.viewerSettings.setUseStylus(z);
                return;
            case 9:
                int i9 = SettingAudioRecordLayout.defaultValue;
                // A checked switch selects multiple-document audio recording, and an unchecked one
                // selects single-document recording.
                if (z) {
                    ConfigManager.popupNoteSettings.setAudioRecordingType(DocumentMode.MULTIPLE_DOCUMENT);
                    return;
                } else {
                    ConfigManager.popupNoteSettings.setAudioRecordingType(DocumentMode.SINGLE_DOCUMENT);
                    return;
                }
            case 10:
                int i10 = SettingGeneralLayout.ZERO;
                // Ids 10 and 11 store their values in AppSettings.extraSettings.
                AppSettings.extraSettings.setUseImportIndexing(z);
                return;
            case 11:
                int i11 = SettingGeneralLayout.ZERO;
                AppSettings.extraSettings.setImportStickyNote(z);
                return;
            case 12:
                int i12 = SettingViewerLayout.DEFAULT_VALUE;
                ConfigManager.viewerSettings.setUseFinerPenThickness(z);
                return;
            case 13:
                int i13 = SettingViewerLayout.DEFAULT_VALUE;
                ConfigManager.viewerSettings.setSingleFingerPanningInGesture(z);
                return;
            case 14:
                int i14 = SettingViewerLayout.DEFAULT_VALUE;
                ConfigManager.viewerSettings.setShowAnnotationMarker(z);
                return;
            case 15:
                int i15 = SettingViewerLayout.DEFAULT_VALUE;
                ConfigManager.viewerSettings.setUseStraightAngleCorrection(z);
                return;
            case 16:
                int i16 = SettingViewerLayout.DEFAULT_VALUE;
                ConfigManager.viewerSettings.setSingleFingerPanning(z);
                return;
            case 17:
                int i17 = SettingViewerLayout.DEFAULT_VALUE;
                ConfigManager.viewerSettings.setUseStylus(z);
                return;
            case 18:
                int i18 = SettingViewerLayout.DEFAULT_VALUE;
                // This setting is inverted: a checked switch shows all annotations.
                ConfigManager.viewerSettings.setHideAllAnnotations(!z);
                return;
            default:
                // Any id outside 0 to 18 reaches this branch and toggles the removed-points debug flag.
                int i19 = SmoothPenCorrectionConfigLayout.MIN_WEIGHT;
                DebugFlags.removedPoints = z;
                return;
        }
    }
}
