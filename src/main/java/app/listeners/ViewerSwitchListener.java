package app.listeners;

import android.widget.CompoundButton;

import debug.DebugFlags;
import app.pdf.settings.AppSettings;
import app.settings.ConfigManager;

import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioMoreOptionLayout;
import com.belvirix.flexcilnote.ui.ballonpopup.eraseredit.EraserEditingLayout;
import com.belvirix.flexcilnote.ui.ballonpopup.lasso.LassoConfigLayout;
import com.belvirix.flexcilnote.ui.ballonpopup.viewsettings.WritingViewSettingsLayout;
import com.belvirix.flexcilnote.ui.slideup.SettingGeneralLayout;
import com.belvirix.flexcilnote.ui.slideup.SettingLabLayout;
import com.belvirix.flexcilnote.ui.slideup.SettingViewerLayout;
import com.belvirix.flexcilnote.writingView.writingContent.handwriting.smoothpen.SmoothPenCorrectionConfigLayout;

/**
 * A shared listener for several settings switches; switchId chooses which setting receives the
 * checked state.
 */
public final class ViewerSwitchListener implements CompoundButton.OnCheckedChangeListener {
    // Selects which settings switch this listener handles
    public final int switchId;

    public ViewerSwitchListener(int i) {
        this.switchId = i;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        switch (this.switchId) {
            case 0:
                int i = AudioMoreOptionLayout.DEFAULT_VALUE;
                ConfigManager.popupNoteSettings.setAudioSyncRendering(z);
                return;
            case 1:
                EraserEditingLayout.Companion.getClass();
                ConfigManager.coverSettings.setEraseMaskingPen(z);
                return;
            case 2:
                int i2 = LassoConfigLayout.DEFAULT_VALUE;
                ConfigManager.gestureSettings.setEnableSelectingImage(z);
                return;
            case 3:
                int i3 = LassoConfigLayout.DEFAULT_VALUE;
                ConfigManager.gestureSettings.setEnableSelectionShape(z);
                return;
            case 4:
                int i4 = WritingViewSettingsLayout.DEFAULT_VALUE;
                // Straight-angle correction setting driven from the writing-view settings popup.
                ConfigManager.viewerSettings.setUseStraightAngleCorrection(z);
                return;
            case 5:
                int i5 = WritingViewSettingsLayout.DEFAULT_VALUE;
                // Ids 5, 7 and 16 all write the gesture-mode single-finger-panning setting.
                ConfigManager.viewerSettings.setSingleFingerPanningInGesture(z);
                return;
            case 6:
                int i6 = WritingViewSettingsLayout.DEFAULT_VALUE;
                // Ids 6 and 15 both write the finer-pen-thickness setting.
                ConfigManager.viewerSettings.setUseFinerPenThickness(z);
                return;
            case 7:
                int i7 = WritingViewSettingsLayout.DEFAULT_VALUE;
                ConfigManager.viewerSettings.setSingleFingerPanningInGesture(z);
                return;
            case 8:
                int i8 = WritingViewSettingsLayout.DEFAULT_VALUE;
                // Ids 8 and 13 both write the long-press-in-pen-mode setting.
                ConfigManager.viewerSettings.setUseLongPressInPenMode(z);
                return;
            case 9:
                int i9 = WritingViewSettingsLayout.DEFAULT_VALUE;
                ConfigManager.viewerSettings.setUseStylusPressure(z);
                return;
            case 10:
                int i10 = SettingGeneralLayout.ZERO;
                // This id stores its value in AppSettings.extraSettings, not in ConfigManager.
                AppSettings.extraSettings.setImportImages(z);
                return;
            case 11:
                int i11 = SettingLabLayout.ZERO;
                ConfigManager.viewerSettings.setUseEllipseDetection(z);
                return;
            case 12:
                int i12 = SettingViewerLayout.DEFAULT_VALUE;
                ConfigManager.viewerSettings.setCaptureWithAnnotations(z);
                return;
            case 13:
                int i13 = SettingViewerLayout.DEFAULT_VALUE;
                ConfigManager.viewerSettings.setUseLongPressInPenMode(z);
                return;
            case 14:
                int i14 = SettingViewerLayout.DEFAULT_VALUE;
                ConfigManager.viewerSettings.setShowReferenceLink(z);
                return;
            case 15:
                int i15 = SettingViewerLayout.DEFAULT_VALUE;
                ConfigManager.viewerSettings.setUseFinerPenThickness(z);
                return;
            case 16:
                int i16 = SettingViewerLayout.DEFAULT_VALUE;
                ConfigManager.viewerSettings.setSingleFingerPanningInGesture(z);
                return;
            case 17:
                int i17 = SettingViewerLayout.DEFAULT_VALUE;
                ConfigManager.viewerSettings.setUseStylusPressure(z);
                return;
            case 18:
                int i18 = SettingViewerLayout.DEFAULT_VALUE;
                ConfigManager.viewerSettings.setShowAnnotationMarker(z);
                return;
            default:
                int i19 = SmoothPenCorrectionConfigLayout.MIN_WEIGHT;
                // Any id outside 0 to 18 reaches this branch and toggles the smooth pen's horizontal
                // sharpening debug flag.
                DebugFlags.horzShapen = z;
                return;
        }
    }
}
