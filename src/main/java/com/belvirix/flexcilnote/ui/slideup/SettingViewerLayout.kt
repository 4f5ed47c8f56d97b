/*
 * Builds the document viewer's settings panel as a ScrollView whose children come from an XML
 * layout. When inflation ends, onFinishInflate finds each option button and switch by id, stores
 * it in a nullable field, attaches a click or checked-change listener, and then copies current
 * values from ConfigManager.viewerSettings, plus one from AppSettings.syncSettings, into those
 * views. The update methods turn one stored mode into a single selected button within a group, and
 * can be called again whenever the stored settings change. A field stays null before
 * onFinishInflate runs, or when its id is absent or names a different view type, and every use
 * goes through a ?. call, so such views are skipped.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.settings.ConfigManager
import app.pdf.settings.AppSettings
import app.listener.ViewerThemeListener
import app.listener.ViewerModeListener
import app.listener.ViewerSwitchListener
import app.listener.ViewerSettingClickListener
import app.listener.ViewerModeClickListener
import app.toggle.SettingToggleListener
import app.listeners.AudioAndLabSwitchListener
import app.listeners.DocumentSwitchListener
import listeners.OptionSwitchListener
import app.popup2.CoverCheckListener
import ui.toggle.FlipCheckListener
import app.viewmode.ColorFilterMode
import app.viewmode.PageLayoutMode
import app.display.PresentationMode
import com.belvirix.flexcilnote.edu.R

/**
 * LayoutInflater uses this two-argument constructor when the view appears in XML, and attrs
 * carries that element's attributes. No child views exist at construction time, which is why every
 * lookup waits for onFinishInflate.
 */
class SettingViewerLayout(context: Context, attrs: AttributeSet?) : ScrollView(context, attrs) {
    /**
     * The four color filter buttons form one group; updateColorFilterState selects exactly one of
     * them from the stored filter mode.
     */
    @JvmField var colorFilterGrayscaleButton: ImageButton? = null
    @JvmField var colorFilterNightButton: ImageButton? = null
    @JvmField var colorFilterNormalButton: ImageButton? = null
    @JvmField var colorFilterSepiaButton: ImageButton? = null

    /**
     * Together with onePageButton and twoPageButton, this forms the page layout group driven by
     * updatePageModeState.
     */
    @JvmField var fourPageButton: ImageButton? = null

    /**
     * Paired with vertScrollButton; updateScrollModeState selects one of the two from
     * isHorizontalScroll.
     */
    @JvmField var horzScrollButton: ImageButton? = null

    /**
     * The plain switches mirror boolean settings. Their checked state is written once at the end
     * of onFinishInflate. Only onePageFlipSwitch and singleCoverSwitch have a public refresh
     * method, updateCoverSwitchStates.
     */
    @JvmField var ignoreBackButtonSwitch: Switch? = null
    @JvmField var keepScreenOnSwitch: Switch? = null
    @JvmField var maskingPopupSwitch: Switch? = null

    @JvmField var mirroringModeButton: ImageButton? = null
    @JvmField var navBarSwitch: Switch? = null
    @JvmField var onePageButton: ImageButton? = null
    @JvmField var onePageFlipSwitch: Switch? = null

    /**
     * This scroll-direction pair applies to popup notes and is separate from the main viewer pair;
     * updatePopupScrollState drives it.
     */
    @JvmField var popupHorzScrollButton: ImageButton? = null

    @JvmField var popupVertScrollButton: ImageButton? = null
    /**
     * The presentation and mirroring buttons exclude each other, and updatePresentationModeState
     * selects one.
     */
    @JvmField var presentationModeButton: ImageButton? = null
    /**
     * This is the only SwitchCompat on the page; the others are framework Switch. If the view in
     * the layout is not a SwitchCompat, the as? cast leaves this null.
     */
    @JvmField var presentationWithPopupNoteSwitch: SwitchCompat? = null

    @JvmField var refLinkSwitch: Switch? = null
    @JvmField var showAnnoMarkerSwitch: Switch? = null
    @JvmField var showAllAnnotationsSwitch: Switch? = null
    /**
     * Refreshed together with onePageFlipSwitch by updateCoverSwitchStates.
     */
    @JvmField var singleCoverSwitch: Switch? = null
    @JvmField var singleFingerPanningGestureSwitch: Switch? = null
    @JvmField var singleFingerPanningPenSwitch: Switch? = null
    @JvmField var captureWithAnnoSwitch: Switch? = null
    @JvmField var finerPenThicknessSwitch: Switch? = null
    @JvmField var straightAngleCorrectionSwitch: Switch? = null

    @JvmField var statusBarSwitch: Switch? = null

    @JvmField var twoPageButton: ImageButton? = null
    @JvmField var useEraserGestureSwitch: Switch? = null
    @JvmField var useLongPressInPenModeSwitch: Switch? = null
    @JvmField var usePressureSwitch: Switch? = null
    @JvmField var useStylusSwitch: Switch? = null

    @JvmField var vertScrollButton: ImageButton? = null

    /**
     * Compares the stored filter mode with each enum's value in turn, selects the first match and
     * clears the other three buttons. Any value that matches none of NIGHT, SEPIA or
     * INVERTGRAYSCALE falls to the last branch, whether it is the normal value or an unknown one,
     * and selects the normal button. So exactly one button ends up selected for every stored
     * value.
     */
    fun updateColorFilterState() {
        val colorFilterMode = ConfigManager.viewerSettings.getColorFilterMode()
        if (colorFilterMode == ColorFilterMode.NIGHT.value) {
            colorFilterNormalButton?.setSelected(false)
            colorFilterNightButton?.setSelected(true)
            colorFilterSepiaButton?.setSelected(false)
            colorFilterGrayscaleButton?.setSelected(false)
        }
        else if (colorFilterMode == ColorFilterMode.SEPIA.value) {
            colorFilterNormalButton?.setSelected(false)
            colorFilterNightButton?.setSelected(false)
            colorFilterSepiaButton?.setSelected(true)
            colorFilterGrayscaleButton?.setSelected(false)
        }
        else if (colorFilterMode == ColorFilterMode.INVERTGRAYSCALE.value) {
            colorFilterNormalButton?.setSelected(false)
            colorFilterNightButton?.setSelected(false)
            colorFilterSepiaButton?.setSelected(false)
            colorFilterGrayscaleButton?.setSelected(true)
        }
        else {
            colorFilterNormalButton?.setSelected(true)
            colorFilterNightButton?.setSelected(false)
            colorFilterSepiaButton?.setSelected(false)
            colorFilterGrayscaleButton?.setSelected(false)
        }
    }

    /**
     * Two-state group: true selects horizontal and false selects vertical. Both buttons are
     * written in each branch, so a selection left by an earlier call is cleared.
     */
    fun updateScrollModeState() {
        if (ConfigManager.viewerSettings.isHorizontalScroll()) {
            vertScrollButton?.setSelected(false)
            horzScrollButton?.setSelected(true)
        }
        else {
            vertScrollButton?.setSelected(true)
            horzScrollButton?.setSelected(false)
        }
    }

    /**
     * Unlike the color filter, the mode is compared as an enum constant in a when. TWO_PAGE and
     * FOUR_PAGE select their own buttons, and every other constant selects the one-page button.
     */
    fun updatePageModeState() {
        val pageLayoutMode = ConfigManager.viewerSettings.getPageLayoutMode()

        when(pageLayoutMode) {
            PageLayoutMode.TWO_PAGE -> {
                onePageButton?.setSelected(false)
                twoPageButton?.setSelected(true)
                fourPageButton?.setSelected(false)
            }
            PageLayoutMode.FOUR_PAGE -> {
                onePageButton?.setSelected(false)
                twoPageButton?.setSelected(false)
                fourPageButton?.setSelected(true)
            }
            else -> {
                onePageButton?.setSelected(true)
                twoPageButton?.setSelected(false)
                fourPageButton?.setSelected(false)
            }
        }
    }

    /**
     * Follows the same pattern as updateScrollModeState but reads the popup-specific flag, so the
     * popup and main viewer directions are shown independently.
     */
    fun updatePopupScrollState() {
        if (ConfigManager.viewerSettings.isPopupHorizontalScroll()) {
            popupVertScrollButton?.setSelected(false)
            popupHorzScrollButton?.setSelected(true)
        }
        else {
            popupVertScrollButton?.setSelected(true)
            popupHorzScrollButton?.setSelected(false)
        }
    }

    /**
     * Syncs the popup-note switch first. It then rewrites the option title, the description and
     * the button selection for the stored presentation mode. The popup-note option row is hidden
     * in mirroring mode and shown in any other mode.
     */
    fun updatePresentationModeState() {
        // Declared without a value and assigned only after the switch update; it stays null when
        // the layout has no such container.
        var popupNoteOptionContainer: View?
        presentationWithPopupNoteSwitch?.let { switchCompat: SwitchCompat ->
            switchCompat.setChecked(
                    ConfigManager.viewerSettings.isPresentationWithPopupNote())
        }

        // These views are looked up on every call instead of being cached in fields. If an id is
        // absent, as? leaves the value null and the matching setText call is skipped.
        val titleText = this.findViewById<View>(R.id.id_presentation_opt_title) as? TextView
        val descText = this.findViewById<View>(R.id.id_presentation_mode_desc_tv) as? TextView
        popupNoteOptionContainer = this.findViewById<View>(R.id.id_presentation_with_popupnote_opt_container)

        val viewerSettings = ConfigManager.viewerSettings
        // Only an exact match with MIRRORING's value picks the mirroring texts. Every other stored
        // value, an unrecognized one included, is shown as presentation mode with the second pair
        // of strings.
        if (viewerSettings.getPresentationMode() == PresentationMode.MIRRORING.value) {
            titleText?.setText(R.string.flx_mirroring_option_name1)
            descText?.setText(R.string.flx_mirroring_option_desc1)

            mirroringModeButton?.setSelected(true)
            presentationModeButton?.setSelected(false)

            // GONE removes the row from layout, so the scroll content shrinks; VISIBLE in the
            // other branch brings the row back.
            if (popupNoteOptionContainer != null) {
                popupNoteOptionContainer.visibility = View.GONE
            }
        }
        else {
            titleText?.setText(R.string.flx_mirroring_option_name2)
            descText?.setText(R.string.flx_mirroring_option_desc2)
            presentationModeButton?.setSelected(true)
            mirroringModeButton?.setSelected(false)

            if (popupNoteOptionContainer != null) {
                popupNoteOptionContainer.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Public so that code outside onFinishInflate can re-read the two cover-related flags;
     * onFinishInflate calls it as its final step.
     */
    fun updateCoverSwitchStates() {
        onePageFlipSwitch?.setChecked(
                ConfigManager.viewerSettings.isOnePageFlipping())
        singleCoverSwitch?.setChecked(
                ConfigManager.viewerSettings.isSingleCoverView())
    }

    /**
     * Runs after every XML child has been inflated, so findViewById can reach the children here.
     * All binding happens first and all value loading second.
     */
    public override fun onFinishInflate() {
        super.onFinishInflate()

        // Each view is stored in its field before its listener is attached; a missing id leaves
        // both the field and the listener unset.
        this.vertScrollButton = this.findViewById<View>(R.id.id_vertscroll) as? ImageButton
        vertScrollButton?.setOnClickListener(ViewerThemeListener(this, 0))

        this.horzScrollButton = this.findViewById<View>(R.id.id_horzscroll) as? ImageButton
        horzScrollButton?.setOnClickListener(ViewerModeListener(this, 0))

        this.onePageButton = this.findViewById<View>(R.id.id_view_onepage) as? ImageButton
        // The listener classes that take this layout also take an integer, and the same class
        // appears with different integers on different buttons. ViewerModeClickListener, for
        // example, gets 2 here and 0, 1 and 3 further down.
        onePageButton?.setOnClickListener(ViewerModeClickListener(this, 2))

        this.twoPageButton = this.findViewById<View>(R.id.id_view_twopage) as? ImageButton
        twoPageButton?.setOnClickListener(ViewerSettingClickListener(this, 2))

        this.fourPageButton = this.findViewById<View>(R.id.id_view_fourpage) as? ImageButton
        fourPageButton?.setOnClickListener(ViewerSettingClickListener(this, 3))

        this.statusBarSwitch = this.findViewById<View>(R.id.id_switch_statusbar) as? Switch
        // The toggle listeners for plain switches take only an integer and no reference to this
        // layout.
        statusBarSwitch?.setOnCheckedChangeListener(SettingToggleListener(15))

        this.refLinkSwitch = this.findViewById<View>(R.id.id_switch_reflink) as? Switch
        refLinkSwitch?.setOnCheckedChangeListener(AudioAndLabSwitchListener(22))

        this.showAnnoMarkerSwitch = this.findViewById<View>(R.id.id_switch_show_annomarker) as? Switch
        showAnnoMarkerSwitch?.setOnCheckedChangeListener(OptionSwitchListener(18))

        this.showAllAnnotationsSwitch = this.findViewById<View>(R.id.id_switch_show_allannotations) as? Switch
        showAllAnnotationsSwitch?.setOnCheckedChangeListener(DocumentSwitchListener(18))

        // This row works as a button. It gets a click listener but, unlike the other views, is not
        // kept in a field, so no update method can reach it later.
        val pentoolbarManagement = this.findViewById<View>(R.id.id_pentoolbar_management) as? RelativeLayout
        pentoolbarManagement?.setOnClickListener(com.amplifyframework.devmenu.StoreBannerClickListener(7))

        this.finerPenThicknessSwitch = this.findViewById<View>(R.id.is_switch_finer_penthickness) as? Switch
        finerPenThicknessSwitch?.setOnCheckedChangeListener(DocumentSwitchListener(12))

        this.straightAngleCorrectionSwitch = this.findViewById<View>(R.id.id_switch_straightangle_correction) as? Switch
        straightAngleCorrectionSwitch?.setOnCheckedChangeListener(SettingToggleListener(10))

        this.maskingPopupSwitch = this.findViewById<View>(R.id.id_switch_masking_popup) as? Switch
        maskingPopupSwitch?.setOnCheckedChangeListener(AudioAndLabSwitchListener(15))

        this.captureWithAnnoSwitch = this.findViewById<View>(R.id.id_switch_capturewithanno) as? Switch
        captureWithAnnoSwitch?.setOnCheckedChangeListener(OptionSwitchListener(12))

        this.singleFingerPanningGestureSwitch = this.findViewById<View>(R.id.id_switch_singlefingerpanning_gesture) as? Switch
        singleFingerPanningGestureSwitch?.setOnCheckedChangeListener(DocumentSwitchListener(13))

        this.singleFingerPanningPenSwitch = this.findViewById<View>(R.id.id_switch_singlefingerpanning_pen) as? Switch
        singleFingerPanningPenSwitch?.setOnCheckedChangeListener(SettingToggleListener(11))

        this.useStylusSwitch = this.findViewById<View>(R.id.id_switch_use_stylus) as? Switch
        useStylusSwitch?.setOnCheckedChangeListener(AudioAndLabSwitchListener(16))

        this.useLongPressInPenModeSwitch = this.findViewById<View>(R.id.id_switch_use_longpress_inpenmode) as? Switch
        useLongPressInPenModeSwitch?.setOnCheckedChangeListener(OptionSwitchListener(13))

        this.onePageFlipSwitch = this.findViewById<View>(R.id.id_switch_onepage_fliping) as? Switch
        onePageFlipSwitch?.setOnCheckedChangeListener(FlipCheckListener(2, this))

        this.singleCoverSwitch = this.findViewById<View>(R.id.id_switch_singlecover_view) as? Switch
        singleCoverSwitch?.setOnCheckedChangeListener(CoverCheckListener(3, this))

        var singleCoverViewOptContainer = this.findViewById<View>(R.id.id_singlecover_view_opt_container) as?
                ViewGroup

        // The single-cover option container is made visible on every inflation, whatever
        // visibility the XML gives it.
        if (singleCoverViewOptContainer != null) {
            singleCoverViewOptContainer.setVisibility(View.VISIBLE)
        }

        // Binds the one-page flipping switch again, replacing the listener set above
        this.onePageFlipSwitch = this.findViewById<View>(R.id.id_switch_onepage_fliping) as? Switch
        onePageFlipSwitch?.setOnCheckedChangeListener(ViewerSwitchListener(this, 0))

        // The color filter buttons are bound only here; their selection is set later by
        // updateColorFilterState.
        this.colorFilterNormalButton = this.findViewById<View>(R.id.id_colorfiltermode_normal) as? ImageButton
        colorFilterNormalButton?.setOnClickListener(ViewerSettingClickListener(this, 0))

        this.colorFilterNightButton = this.findViewById<View>(R.id.id_colorfiltermode_night) as? ImageButton
        colorFilterNightButton?.setOnClickListener(ViewerModeClickListener(this, 0))

        this.colorFilterSepiaButton = this.findViewById<View>(R.id.id_colorfiltermode_sepia) as? ImageButton
        colorFilterSepiaButton?.setOnClickListener(ViewerModeListener(this, 1))

        this.colorFilterGrayscaleButton = this.findViewById<View>(R.id.id_colorfiltermode_grayscale) as?
                ImageButton
        colorFilterGrayscaleButton?.setOnClickListener(ViewerThemeListener(this, 1))

        this.popupVertScrollButton = this.findViewById<View>(R.id.id_popup_vertscroll) as? ImageButton
        popupVertScrollButton?.setOnClickListener(ViewerSettingClickListener(this, 1))

        this.popupHorzScrollButton = this.findViewById<View>(R.id.id_popup_horzscroll) as? ImageButton
        popupHorzScrollButton?.setOnClickListener(ViewerModeClickListener(this, 1))

        // From here on, switches already bound earlier in this method are looked up again and
        // given new listeners. A CompoundButton holds a single checked-change listener, so these
        // later ones are the ones that receive changes.
        this.statusBarSwitch = this.findViewById<View>(R.id.id_switch_statusbar) as? Switch
        statusBarSwitch?.setOnCheckedChangeListener(AudioAndLabSwitchListener(17))

        this.refLinkSwitch = this.findViewById<View>(R.id.id_switch_reflink) as? Switch
        refLinkSwitch?.setOnCheckedChangeListener(OptionSwitchListener(14))

        this.showAnnoMarkerSwitch = this.findViewById<View>(R.id.id_switch_show_annomarker) as? Switch
        showAnnoMarkerSwitch?.setOnCheckedChangeListener(DocumentSwitchListener(14))

        this.showAllAnnotationsSwitch = this.findViewById<View>(R.id.id_switch_show_allannotations) as? Switch
        showAllAnnotationsSwitch?.setOnCheckedChangeListener(AudioAndLabSwitchListener(18))

        this.finerPenThicknessSwitch = this.findViewById<View>(R.id.is_switch_finer_penthickness) as? Switch
        finerPenThicknessSwitch?.setOnCheckedChangeListener(OptionSwitchListener(15))

        this.straightAngleCorrectionSwitch = this.findViewById<View>(R.id.id_switch_straightangle_correction) as?
                Switch
        straightAngleCorrectionSwitch?.setOnCheckedChangeListener(DocumentSwitchListener(15))

        this.maskingPopupSwitch = this.findViewById<View>(R.id.id_switch_masking_popup) as? Switch
        maskingPopupSwitch?.setOnCheckedChangeListener(SettingToggleListener(12))

        this.captureWithAnnoSwitch = this.findViewById<View>(R.id.id_switch_capturewithanno) as? Switch
        captureWithAnnoSwitch?.setOnCheckedChangeListener(AudioAndLabSwitchListener(19))

        this.singleFingerPanningGestureSwitch = this.findViewById<View>(R.id.id_switch_singlefingerpanning_gesture) as?
                Switch
        singleFingerPanningGestureSwitch?.setOnCheckedChangeListener(OptionSwitchListener(16))

        this.singleFingerPanningPenSwitch = this.findViewById<View>(R.id.id_switch_singlefingerpanning_pen) as?
                Switch
        singleFingerPanningPenSwitch?.setOnCheckedChangeListener(DocumentSwitchListener(16))

        // The eraser gesture, keep-screen-on, nav bar, ignore-back-button and pressure switches
        // are bound only in this second pass.
        this.useEraserGestureSwitch = this.findViewById<View>(R.id.id_switch_use_eraser_gesture) as? Switch
        useEraserGestureSwitch?.setOnCheckedChangeListener(SettingToggleListener(13))

        this.useLongPressInPenModeSwitch = this.findViewById<View>(R.id.id_switch_use_longpress_inpenmode) as? Switch
        useLongPressInPenModeSwitch?.setOnCheckedChangeListener(AudioAndLabSwitchListener(20))

        this.keepScreenOnSwitch = this.findViewById<View>(R.id.id_switch_keep_screen_on) as? Switch
        // Keep-screen-on gets a listener that receives this layout, not an integer-only toggle
        // listener. Its value is read from AppSettings.syncSettings below.
        keepScreenOnSwitch?.setOnCheckedChangeListener(ViewerSwitchListener(this, 1))

        this.navBarSwitch = this.findViewById<View>(R.id.id_switch_navbar) as? Switch
        navBarSwitch?.setOnCheckedChangeListener(SettingToggleListener(14))

        this.ignoreBackButtonSwitch = this.findViewById<View>(R.id.id_switch_ignorebackbutton) as? Switch
        ignoreBackButtonSwitch?.setOnCheckedChangeListener(AudioAndLabSwitchListener(21))

        this.usePressureSwitch = this.findViewById<View>(R.id.id_switch_usepressure) as? Switch
        usePressureSwitch?.setOnCheckedChangeListener(OptionSwitchListener(17))

        this.useStylusSwitch = this.findViewById<View>(R.id.id_switch_use_stylus) as? Switch
        useStylusSwitch?.setOnCheckedChangeListener(DocumentSwitchListener(17))

        this.mirroringModeButton = this.findViewById<View>(R.id.id_mirroring_mode) as? ImageButton
        mirroringModeButton?.setOnClickListener(ViewerModeClickListener(this, 3))

        this.presentationModeButton = this.findViewById<View>(R.id.id_presentation_mode) as? ImageButton
        presentationModeButton?.setOnClickListener(ViewerModeListener(this, 2))

        this.presentationWithPopupNoteSwitch =
                this.findViewById<View>(R.id.id_switch_presentation_with_popupnote) as? SwitchCompat
        presentationWithPopupNoteSwitch?.setOnCheckedChangeListener(ViewerSwitchListener(this, 2))

        // The group updates run only after every view is bound, because each of them writes
        // through the fields. Called before the lookups, they would find every field null and
        // change nothing.
        updatePresentationModeState()
        updateScrollModeState()
        updatePopupScrollState()
        updatePageModeState()
        updateColorFilterState()

        // Listeners are already attached at this point, and CompoundButton notifies its listener
        // when setChecked actually changes the state. So any switch whose stored value differs
        // from its XML default reports through its listener during inflation.
        statusBarSwitch?.setChecked(
                ConfigManager.viewerSettings.isShowStatusBar())
        refLinkSwitch?.setChecked(
                ConfigManager.viewerSettings.isShowRefLink())
        showAnnoMarkerSwitch?.setChecked(
                ConfigManager.viewerSettings.isShowAnnoMarker())
        // Inverted: the switch shows annotations while the setting records whether they are
        // hidden. A stored true therefore leaves the switch off.
        showAllAnnotationsSwitch?.setChecked(
                !ConfigManager.isHideAllAnnotations())
        finerPenThicknessSwitch?.setChecked(
                ConfigManager.viewerSettings.isFinerPenThickness())
        straightAngleCorrectionSwitch?.setChecked(
                ConfigManager.viewerSettings.isStraightAngleCorrection())
        maskingPopupSwitch?.setChecked(
                ConfigManager.viewerSettings.isMaskingPopup())
        captureWithAnnoSwitch?.setChecked(
                ConfigManager.viewerSettings.isCaptureWithAnnotation())
        singleFingerPanningGestureSwitch?.setChecked(
                ConfigManager.viewerSettings.isSingleFingerPanningGesture())
        singleFingerPanningPenSwitch?.setChecked(
                ConfigManager.viewerSettings.isSingleFingerPanningPen())
        useEraserGestureSwitch?.setChecked(
                ConfigManager.viewerSettings.isUseEraserGesture())
        useStylusSwitch?.setChecked(
                ConfigManager.viewerSettings.isUseStylus())
        useLongPressInPenModeSwitch?.setChecked(
                ConfigManager.viewerSettings.isUseLongPressInPenMode())
        // This is the only value here taken from AppSettings.syncSettings instead of
        // ConfigManager.viewerSettings.
        keepScreenOnSwitch?.setChecked(
                AppSettings.syncSettings.isKeepScreenOn())
        navBarSwitch?.setChecked(
                ConfigManager.viewerSettings.isShowNavBar())
        ignoreBackButtonSwitch?.setChecked(
                ConfigManager.viewerSettings.isIgnoreBackButton())
        usePressureSwitch?.setChecked(
                ConfigManager.viewerSettings.isUsePressure())

        // Runs last, so the final state of both cover switches comes from the stored settings and
        // not from any earlier write in this method.
        updateCoverSwitchStates()
    }

    companion object {
        /** Read by the shared switch listeners when a switch of this page fires. */
        const val DEFAULT_VALUE = 0
    }
}
