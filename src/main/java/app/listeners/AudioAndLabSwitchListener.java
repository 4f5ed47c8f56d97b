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
import com.belvirix.flexcilnote.ui.slideup.SettingLabLayout;
import com.belvirix.flexcilnote.ui.slideup.SettingViewerLayout;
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
                int i = AudioMoreOptionLayout.DEFAULT_VALUE;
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
                int i2 = LassoConfigLayout.DEFAULT_VALUE;
                ConfigManager.gestureSettings.setEnableSelectingHighlighter(z);
                return;
            case 4:
                int i3 = LassoConfigLayout.DEFAULT_VALUE;
                ConfigManager.gestureSettings.setEnableSelectionStickynote(z);
                return;
            case 5:
                int i4 = WritingViewSettingsLayout.DEFAULT_VALUE;
                ConfigManager.viewerSettings.setUseFinerPenThickness(z);
                return;
            case 6:
                int i5 = WritingViewSettingsLayout.DEFAULT_VALUE;
                // Ids 6, 10 and 21 all write the same ignore-back-button setting with the same
                // second argument.
                ConfigManager.viewerSettings.setIgnoreBackButton(z, true);
                return;
            case 7:
                int i6 = WritingViewSettingsLayout.DEFAULT_VALUE;
                ConfigManager.viewerSettings.setUseStylusPressure(z);
                return;
            case 8:
                int i7 = WritingViewSettingsLayout.DEFAULT_VALUE;
                // Ids 8 and 19 both write the capture-with-annotations setting.
                ConfigManager.viewerSettings.setCaptureWithAnnotations(z);
                return;
            case 9:
                int i8 = WritingViewSettingsLayout.DEFAULT_VALUE;
                ConfigManager.viewerSettings.setUseWritingModeEraserGesture(z);
                return;
            case 10:
                int i9 = WritingViewSettingsLayout.DEFAULT_VALUE;
                ConfigManager.viewerSettings.setIgnoreBackButton(z, true);
                return;
            case 11:
                int i10 = SettingAudioRecordLayout.defaultValue;
                ConfigManager.popupNoteSettings.setAddSyncDataInAudioPlaying(z);
                return;
            case 12:
                int i11 = SettingGeneralLayout.ZERO;
                // This id writes AppSettings rather than ConfigManager.
                AppSettings.extraSettings.setImportDrawings(z);
                return;
            case 13:
                int i12 = SettingLabLayout.ZERO;
                ConfigManager.viewerSettings.setUsePolygonDetection(z);
                return;
            case 14:
                int i13 = SettingLabLayout.ZERO;
                ConfigManager.viewerSettings.setUsePolylineDetection(z);
                return;
            case 15:
                int i14 = SettingViewerLayout.DEFAULT_VALUE;
                ConfigManager.viewerSettings.setUseMaskingAnswerPopup(z);
                return;
            case 16:
                int i15 = SettingViewerLayout.DEFAULT_VALUE;
                ConfigManager.viewerSettings.setUseStylus(z);
                return;
            case 17:
                int i16 = SettingViewerLayout.DEFAULT_VALUE;
                ConfigManager.viewerSettings.setShowStatusBar(z);
                return;
            case 18:
                int i17 = SettingViewerLayout.DEFAULT_VALUE;
                // This setting is inverted: a checked switch shows all annotations.
                ConfigManager.viewerSettings.setHideAllAnnotations(!z);
                return;
            case 19:
                int i18 = SettingViewerLayout.DEFAULT_VALUE;
                ConfigManager.viewerSettings.setCaptureWithAnnotations(z);
                return;
            case 20:
                int i19 = SettingViewerLayout.DEFAULT_VALUE;
                ConfigManager.viewerSettings.setUseLongPressInPenMode(z);
                return;
            case 21:
                int i20 = SettingViewerLayout.DEFAULT_VALUE;
                ConfigManager.viewerSettings.setIgnoreBackButton(z, true);
                return;
            case 22:
                int i21 = SettingViewerLayout.DEFAULT_VALUE;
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
