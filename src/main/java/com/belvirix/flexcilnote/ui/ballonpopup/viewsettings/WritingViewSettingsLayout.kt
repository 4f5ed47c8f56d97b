/*
 * Settings panel for the writing view. Once inflated, it finds its buttons and switches by id,
 * attaches click and checked listeners, and sets each control from the shared viewer settings.
 * Keep-screen-on is the one control read from the app's sync settings instead. The update methods
 * re-read those settings and mark exactly one button of each group as selected, and the handlers
 * reach them through the alias names. Closing the popup saves the viewer settings. Two nested
 * listener classes link the pen-toolbar management layout to the host's ActionListener, and one of
 * them also slides the settings page back in when editing ends.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.viewsettings

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.Switch

import androidx.activity.LayoutTaskRunnable
import androidx.appcompat.widget.SwitchCompat

import app.viewmode.ColorFilterMode
import app.viewmode.PageLayoutMode

import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.slideup.SlideUpContentController

import app.listeners.AudioAndLabSwitchListener
import app.listeners.DocumentSwitchListener
import app.listeners.ViewerSwitchListener

import app.ui.callbacks.ViewSettingsClickListener
import app.ui.callbacks.ViewSettingsOptionListener
import app.ui.callbacks.ViewSettingsSwitchListener
import app.ui.callbacks.ViewSettingsToggleListener
import app.ui.callbacks.WritingViewSettingsCheckedListener
import app.ui.callbacks.WritingViewSettingsColorClickListener
import app.ui.callbacks.WritingViewSettingsMenuClickListener
import app.ui.callbacks.WritingViewSettingsOptionClickListener

import app.popup3.AudioOptionsView

import app.pdf.settings.AppSettings

import app.settings.ConfigManager
import app.settings.ViewerSettings

import app.toggle.SettingToggleListener

/**
 * Works as a popup body through AudioOptionsView, whose close callback it overrides. Every control
 * field stays null until onFinishInflate assigns it, and all access goes through safe calls. So
 * calling an update method before inflation, or when the layout lacks an id, changes nothing
 * rather than throwing.
 */
class WritingViewSettingsLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), AudioOptionsView {

    /**
     * Each lookup below uses a safe cast, so a view of another type with the same id leaves its
     * field null instead of failing inflation.
     */
    var verticalScrollButton: ImageButton? = null
    var horizontalScrollButton: ImageButton? = null
    var onePageButton: ImageButton? = null
    var twoPageButton: ImageButton? = null
    var fourPageButton: ImageButton? = null
    var onePageFlipSwitch: Switch? = null
    var singleCoverSwitch: Switch? = null
    var statusBarSwitch: Switch? = null
    var navBarSwitch: Switch? = null
    var refLinkSwitch: Switch? = null
    var showAnnoMarkerSwitch: Switch? = null
    var showAllAnnotationsSwitch: Switch? = null
    var finerPenThicknessSwitch: Switch? = null
    var straightAngleCorrectionSwitch: Switch? = null
    var maskingPopupSwitch: Switch? = null
    var captureWithAnnoSwitch: Switch? = null
    var ignoreBackButtonSwitch: Switch? = null
    var singleFingerPanningGestureSwitch: Switch? = null
    var singleFingerPanningPenSwitch: Switch? = null
    var useStylusSwitch: Switch? = null
    var usePressureSwitch: Switch? = null
    var useLongPressInPenModeSwitch: Switch? = null
    var useEraserGestureSwitch: Switch? = null

    /**
     * These reflect the popup scroll flag, isPopupHorzScroll, which is separate from the document
     * scroll direction shown by the pair above.
     */
    var popupVerticalScrollButton: ImageButton? = null
    var popupHorizontalScrollButton: ImageButton? = null

    /**
     * Read only by PentoolbarAnimationListener when editing finishes; while it is null, that
     * listener skips the slide-out step.
     */
    var pentoolbarManagementLayout: PentoolbarManagementLayout? = null
    /**
     * Bound to the settings container in onFinishInflate; shown again and slid in when pen-toolbar
     * editing ends.
     */
    var containerLayout: WritingviewSettingContainerLayout? = null

    var colorFilterNormalButton: ImageButton? = null
    var colorFilterNightButton: ImageButton? = null
    var colorFilterSepiaButton: ImageButton? = null
    var colorFilterGrayscaleButton: ImageButton? = null
    var keepScreenOnSwitch: Switch? = null
    /**
     * Set through setOnWritingViewSettingListener; both nested listeners forward edit and refresh
     * requests here, and while it is null those requests are dropped.
     */
    var actionListener: ActionListener? = null

    /** The host's part in the pen-toolbar editor shown from these settings. */
    interface ActionListener {
        fun openPenToolbarEditor()

        fun refreshPenToolbar()
    }

    /**
     * Told of each viewer option the buttons and switches here change, so the editor can apply it;
     * the new value is already stored in the viewer settings when these run.
     */
    interface ViewOptionsListener {
        fun onScrollDirectionChanged(options: ViewerSettings)
        fun onPageGapChanged(options: ViewerSettings)
        fun onPageLayoutChanged(options: ViewerSettings)
        fun onViewSettingsChanged(options: ViewerSettings)
        fun onColorFilterChanged()
        fun onPresentationModeChanged()
        fun onKeepScreenOnChanged()
        fun onStatusBarVisibilityChanged()
        fun onToolbarVisibilityChanged()
        fun onToolbarLabelVisibilityChanged()
        fun onPageNumberVisibilityChanged()
        fun onScrollBarVisibilityChanged()
        fun onHyperlinkVisibilityChanged()
        fun onAnnotationVisibilityChanged()
    }

    var listener: ViewOptionsListener? = null

    /** The stored options handed to [listener]; all three names read the shared viewer settings. */
    val viewerOptions: ViewerSettings get() = ConfigManager.viewerSettings
    val pageGapOptions: ViewerSettings get() = ConfigManager.viewerSettings
    val viewSettings: ViewerSettings get() = ConfigManager.viewerSettings

    /** Scroll offset of the settings page when the pen-toolbar editor slid in over it. */
    var savedScrollY: Int = 0

    // The click and switch handlers' names for the selection updates below.
    fun updateScrollDirectionButtons() = updateVerticalScrollSelection()
    /**
     * Both names run the same update, so either may be called after a color filter change.
     */
    fun updateColorFilterButtons() = updateColorFilterSelection()
    fun refreshColorFilterButtons() = updateColorFilterSelection()
    fun updatePageGapButtons() = updatePopupScrollSelection()
    fun updatePageLayoutButtons() = updatePageLayoutSelection()
    fun refreshPageLayoutButtons() = updatePageLayoutSelection()
    fun updateCoverPageOption() = updateSingleCoverAndFlipSwitches()
    /**
     * Each of the two updates reads the viewer settings on its own, so their order does not change
     * the result.
     */
    fun refreshLayoutOptions() {
        updatePageLayoutSelection()
        updateSingleCoverAndFlipSwitches()
    }

    /** Re-reads every shown option from the viewer settings. */
    fun refreshDisplayOptions() {
        // Every method called here only reads settings and sets view state, so it can run any
        // number of times. Switch updates may still fire their checked listeners, as noted at
        // updateSingleCoverAndFlipSwitches.
        updateVerticalScrollSelection()
        updatePopupScrollSelection()
        updatePageLayoutSelection()
        updateColorFilterSelection()
        updateSingleCoverAndFlipSwitches()
    }

    /**
     * Presentation changes refresh every display option, not just one group.
     */
    fun updatePresentationModeButtons() = refreshDisplayOptions()

    var lastColorFilterMode: Int? = null
    var lastPageLayoutMode: Int? = null
    var slideUpController: SlideUpContentController? = null
    var layoutFlags: Int = 0

    /**
     * Marks one of the two scroll buttons as selected, so the ImageButton's drawable state shows
     * the choice. For example, if isHorizontalScrollMode() returns true, horizontal becomes
     * selected and vertical is cleared.
     */
    fun updateVerticalScrollSelection() {
        val isHorizontal = ConfigManager.viewerSettings.isHorizontalScrollMode()
        if (isHorizontal) {
            verticalScrollButton?.setSelected(false)
            horizontalScrollButton?.setSelected(true)
        } else {
            verticalScrollButton?.setSelected(true)
            horizontalScrollButton?.setSelected(false)
        }
    }

    /**
     * Compares the stored integer with each mode's value. NIGHT, SEPIA and INVERTGRAYSCALE select
     * their own buttons, and the grayscale button stands for INVERTGRAYSCALE. Any other value,
     * including an unknown one, falls to the else branch and selects the normal button.
     */
    fun updateColorFilterSelection() {
        val settings = ConfigManager.viewerSettings
        val colorMode = settings.getColorFilterModeValue()
        when (colorMode) {
            ColorFilterMode.NIGHT.value -> {
                colorFilterNormalButton?.setSelected(false)
                colorFilterNightButton?.setSelected(true)
                colorFilterSepiaButton?.setSelected(false)
                colorFilterGrayscaleButton?.setSelected(false)
            }
            ColorFilterMode.SEPIA.value -> {
                colorFilterNormalButton?.setSelected(false)
                colorFilterNightButton?.setSelected(false)
                colorFilterSepiaButton?.setSelected(true)
                colorFilterGrayscaleButton?.setSelected(false)
            }
            ColorFilterMode.INVERTGRAYSCALE.value -> {
                colorFilterNormalButton?.setSelected(false)
                colorFilterNightButton?.setSelected(false)
                colorFilterSepiaButton?.setSelected(false)
                colorFilterGrayscaleButton?.setSelected(true)
            }
            else -> {
                colorFilterNormalButton?.setSelected(true)
                colorFilterNightButton?.setSelected(false)
                colorFilterSepiaButton?.setSelected(false)
                colorFilterGrayscaleButton?.setSelected(false)
            }
        }
    }

    /**
     * Setting isChecked on a CompoundButton runs its OnCheckedChangeListener whenever the value
     * actually changes. So if the stored flag differs from the switch, this refresh also runs
     * whichever listener is currently attached.
     */
    fun updateSingleCoverAndFlipSwitches() {
        val settings = ConfigManager.viewerSettings
        onePageFlipSwitch?.isChecked = settings.isOnePageFlipping()
        singleCoverSwitch?.isChecked = settings.isSingleCoverView()
    }

    /**
     * GONE removes the presentation container from layout entirely, so it takes no space. If the
     * id is absent, findViewById returns null and nothing happens.
     */
    fun hidePresentationOptions() {
        findViewById<View>(R.id.id_presentation_opt_container)?.visibility = View.GONE
    }

    /**
     * Same two-button rule as the scroll direction: a true flag selects horizontal, and false
     * selects vertical.
     */
    fun updatePopupScrollSelection() {
        val isHorzScroll = ConfigManager.viewerSettings.isPopupHorzScroll()
        if (isHorzScroll) {
            popupVerticalScrollButton?.setSelected(false)
            popupHorizontalScrollButton?.setSelected(true)
        } else {
            popupVerticalScrollButton?.setSelected(true)
            popupHorizontalScrollButton?.setSelected(false)
        }
    }

    /**
     * TWO_PAGE and FOUR_PAGE select their own buttons. Every other mode the settings return falls
     * to else and shows one page as selected.
     */
    fun updatePageLayoutSelection() {
        val pageLayout = ConfigManager.viewerSettings.getPageLayoutMode()
        when (pageLayout) {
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
     * Runs after the XML children are inflated, so findViewById can reach them. Listeners are
     * attached first and values are set afterwards. Because of that order, each setChecked below
     * that differs from the XML default also runs the switch's attached listener.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        // Several controls are bound more than once below; the later listener replaces the earlier one.
        verticalScrollButton = findViewById<View>(R.id.id_vertscroll) as? ImageButton
        verticalScrollButton?.setOnClickListener(WritingViewSettingsOptionClickListener(this, 0))
        horizontalScrollButton = findViewById<View>(R.id.id_horzscroll) as? ImageButton
        horizontalScrollButton?.setOnClickListener(WritingViewSettingsColorClickListener(this, 0))
        onePageButton = findViewById<View>(R.id.id_view_onepage) as? ImageButton
        onePageButton?.setOnClickListener(ViewSettingsClickListener(this, 1))
        twoPageButton = findViewById<View>(R.id.id_view_twopage) as? ImageButton
        twoPageButton?.setOnClickListener(WritingViewSettingsMenuClickListener(this, 3))
        fourPageButton = findViewById<View>(R.id.id_view_fourpage) as? ImageButton
        fourPageButton?.setOnClickListener(WritingViewSettingsOptionClickListener(this, 3))
        statusBarSwitch = findViewById<View>(R.id.id_switch_statusbar) as? Switch
        statusBarSwitch?.setOnCheckedChangeListener(WritingViewSettingsCheckedListener(this, 3))
        navBarSwitch = findViewById<View>(R.id.id_switch_navbar) as? Switch
        navBarSwitch?.setOnCheckedChangeListener(ViewSettingsSwitchListener(this, 2))
        refLinkSwitch = findViewById<View>(R.id.id_switch_reflink) as? Switch
        refLinkSwitch?.setOnCheckedChangeListener(ViewSettingsToggleListener(this, 3))
        showAnnoMarkerSwitch = findViewById<View>(R.id.id_switch_show_annomarker) as? Switch
        showAnnoMarkerSwitch?.setOnCheckedChangeListener(ViewSettingsOptionListener(this, 2))
        showAllAnnotationsSwitch = findViewById<View>(R.id.id_switch_show_allannotations) as? Switch
        showAllAnnotationsSwitch?.setOnCheckedChangeListener(WritingViewSettingsCheckedListener(this, 4))
        containerLayout = findViewById<View>(R.id.id_writingview_setting_container) as? WritingviewSettingContainerLayout
        // The pen-toolbar management row only gets its click listener if the view really is a
        // RelativeLayout.
        val editPen: View? = findViewById<View>(R.id.id_pentoolbar_management) as? RelativeLayout
        editPen?.setOnClickListener(WritingViewSettingsMenuClickListener(this, 0))
        finerPenThicknessSwitch = findViewById<View>(R.id.is_switch_finer_penthickness) as? Switch
        finerPenThicknessSwitch?.setOnCheckedChangeListener(AudioAndLabSwitchListener(5))
        straightAngleCorrectionSwitch = findViewById<View>(R.id.id_switch_straightangle_correction) as? Switch
        straightAngleCorrectionSwitch?.setOnCheckedChangeListener(ViewerSwitchListener(4))
        maskingPopupSwitch = findViewById<View>(R.id.id_switch_masking_popup) as? Switch
        maskingPopupSwitch?.setOnCheckedChangeListener(DocumentSwitchListener(3))
        captureWithAnnoSwitch = findViewById<View>(R.id.id_switch_capturewithanno) as? Switch
        captureWithAnnoSwitch?.setOnCheckedChangeListener(SettingToggleListener(3))
        ignoreBackButtonSwitch = findViewById<View>(R.id.id_switch_ignorebackbutton) as? Switch
        ignoreBackButtonSwitch?.setOnCheckedChangeListener(AudioAndLabSwitchListener(6))
        singleFingerPanningGestureSwitch = findViewById<View>(R.id.id_switch_singlefingerpanning_gesture) as? Switch
        singleFingerPanningGestureSwitch?.setOnCheckedChangeListener(ViewerSwitchListener(5))
        singleFingerPanningPenSwitch = findViewById<View>(R.id.id_switch_singlefingerpanning_pen) as? Switch
        singleFingerPanningPenSwitch?.setOnCheckedChangeListener(DocumentSwitchListener(4))
        useStylusSwitch = findViewById<View>(R.id.id_switch_use_stylus) as? Switch
        useStylusSwitch?.setOnCheckedChangeListener(SettingToggleListener(4))
        usePressureSwitch = findViewById<View>(R.id.id_switch_usepressure) as? Switch
        usePressureSwitch?.setOnCheckedChangeListener(AudioAndLabSwitchListener(7))
        useLongPressInPenModeSwitch = findViewById<View>(R.id.id_switch_use_longpress_inpenmode) as? Switch
        useLongPressInPenModeSwitch?.setOnCheckedChangeListener(DocumentSwitchListener(5))
        onePageFlipSwitch =
                findViewById<View>(R.id.id_switch_onepage_fliping) as? Switch
        onePageFlipSwitch?.setOnCheckedChangeListener(WritingViewSettingsCheckedListener(this, 0))
        singleCoverSwitch =
                findViewById<View>(R.id.id_switch_singlecover_view) as? Switch
        singleCoverSwitch?.setOnCheckedChangeListener(ViewSettingsSwitchListener(this, 0))
        (findViewById<View>(R.id.id_singlecover_view_opt_container) as? ViewGroup)?.setVisibility(View.VISIBLE)
        onePageFlipSwitch = findViewById<View>(R.id.id_switch_onepage_fliping) as? Switch
        onePageFlipSwitch?.setOnCheckedChangeListener(ViewSettingsToggleListener(this, 0))
        colorFilterNormalButton = findViewById<View>(R.id.id_colorfiltermode_normal) as? ImageButton
        colorFilterNormalButton?.setOnClickListener(WritingViewSettingsOptionClickListener(this, 1))
        colorFilterNightButton = findViewById<View>(R.id.id_colorfiltermode_night) as? ImageButton
        colorFilterNightButton?.setOnClickListener(WritingViewSettingsMenuClickListener(this, 1))
        colorFilterSepiaButton = findViewById<View>(R.id.id_colorfiltermode_sepia) as? ImageButton
        colorFilterSepiaButton?.setOnClickListener(ViewSettingsClickListener(this, 0))
        colorFilterGrayscaleButton = findViewById<View>(R.id.id_colorfiltermode_grayscale) as? ImageButton
        colorFilterGrayscaleButton?.setOnClickListener(WritingViewSettingsColorClickListener(this, 1))
        popupVerticalScrollButton =
                findViewById<View>(R.id.id_popup_vertscroll) as? ImageButton
        popupVerticalScrollButton?.setOnClickListener(WritingViewSettingsOptionClickListener(this, 2))
        popupHorizontalScrollButton =
                findViewById<View>(R.id.id_popup_horzscroll) as? ImageButton
        popupHorizontalScrollButton?.setOnClickListener(WritingViewSettingsMenuClickListener(this, 2))
        statusBarSwitch =
                findViewById<View>(R.id.id_switch_statusbar) as? Switch
        statusBarSwitch?.setOnCheckedChangeListener(ViewSettingsToggleListener(this, 1))
        refLinkSwitch = findViewById<View>(R.id.id_switch_reflink) as? Switch
        refLinkSwitch?.setOnCheckedChangeListener(ViewSettingsOptionListener(this, 0))
        showAnnoMarkerSwitch =
                findViewById<View>(R.id.id_switch_show_annomarker) as? Switch
        showAnnoMarkerSwitch?.setOnCheckedChangeListener(WritingViewSettingsCheckedListener(this, 1))
        showAllAnnotationsSwitch =
                findViewById<View>(R.id.id_switch_show_allannotations) as? Switch
        showAllAnnotationsSwitch?.setOnCheckedChangeListener(ViewSettingsSwitchListener(this, 1))
        finerPenThicknessSwitch = findViewById<View>(R.id.is_switch_finer_penthickness) as? Switch
        finerPenThicknessSwitch?.setOnCheckedChangeListener(ViewerSwitchListener(6))
        straightAngleCorrectionSwitch = findViewById<View>(R.id.id_switch_straightangle_correction) as? Switch
        straightAngleCorrectionSwitch?.setOnCheckedChangeListener(DocumentSwitchListener(6))
        maskingPopupSwitch = findViewById<View>(R.id.id_switch_masking_popup) as? Switch
        maskingPopupSwitch?.setOnCheckedChangeListener(SettingToggleListener(5))
        captureWithAnnoSwitch = findViewById<View>(R.id.id_switch_capturewithanno) as? Switch
        captureWithAnnoSwitch?.setOnCheckedChangeListener(AudioAndLabSwitchListener(8))
        singleFingerPanningGestureSwitch = findViewById<View>(R.id.id_switch_singlefingerpanning_gesture) as? Switch
        singleFingerPanningGestureSwitch?.setOnCheckedChangeListener(ViewerSwitchListener(7))
        singleFingerPanningPenSwitch = findViewById<View>(R.id.id_switch_singlefingerpanning_pen) as? Switch
        singleFingerPanningPenSwitch?.setOnCheckedChangeListener(DocumentSwitchListener(7))
        useEraserGestureSwitch = findViewById<View>(R.id.id_switch_use_eraser_gesture) as? Switch
        useEraserGestureSwitch?.setOnCheckedChangeListener(AudioAndLabSwitchListener(9))
        useLongPressInPenModeSwitch = findViewById<View>(R.id.id_switch_use_longpress_inpenmode) as? Switch
        useLongPressInPenModeSwitch?.setOnCheckedChangeListener(ViewerSwitchListener(8))
        keepScreenOnSwitch =
                findViewById<View>(R.id.id_switch_keep_screen_on) as? Switch
        keepScreenOnSwitch?.setOnCheckedChangeListener(ViewSettingsOptionListener(this, 1))
        navBarSwitch = findViewById<View>(R.id.id_switch_navbar) as? Switch
        navBarSwitch?.setOnCheckedChangeListener(WritingViewSettingsCheckedListener(this, 2))
        ignoreBackButtonSwitch = findViewById<View>(R.id.id_switch_ignorebackbutton) as? Switch
        ignoreBackButtonSwitch?.setOnCheckedChangeListener(AudioAndLabSwitchListener(10))
        usePressureSwitch = findViewById<View>(R.id.id_switch_usepressure) as? Switch
        usePressureSwitch?.setOnCheckedChangeListener(ViewerSwitchListener(9))
        useStylusSwitch = findViewById<View>(R.id.id_switch_use_stylus) as? Switch
        useStylusSwitch?.setOnCheckedChangeListener(DocumentSwitchListener(8))
        // The mirroring and presentation mode buttons are kept only as locals. After this method
        // they are reachable only through the view tree and their listeners.
        val mirroringMode: View? = findViewById<View>(R.id.id_mirroring_mode) as? ImageButton
        mirroringMode?.setOnClickListener(WritingViewSettingsMenuClickListener(this, 4))
        val pRentMode: View? = findViewById<View>(R.id.id_presentation_mode) as? ImageButton
        pRentMode?.setOnClickListener(ViewSettingsClickListener(this, 2))
        val pSwitchCompat: SwitchCompat? =
                findViewById<View>(R.id.id_switch_presentation_with_popupnote) as? SwitchCompat
        pSwitchCompat?.setOnCheckedChangeListener(ViewSettingsToggleListener(this, 2))
        // The presentation options are hidden before the initial values are loaded, so they start
        // out collapsed.
        hidePresentationOptions()
        // Initial selection for each button group, read from the shared viewer settings just as
        // the later refreshes do.
        updateVerticalScrollSelection()
        updatePopupScrollSelection()
        updatePageLayoutSelection()
        updateColorFilterSelection()
        // From here on, each switch takes its stored flag once. Because the listeners are already
        // attached, any change from the XML default runs them.
        statusBarSwitch?.setChecked(ConfigManager.viewerSettings.isStatusBarVisible())
        navBarSwitch?.setChecked(ConfigManager.viewerSettings.isNavBarVisible())
        refLinkSwitch?.setChecked(ConfigManager.viewerSettings.isReflinkEnabled())
        showAnnoMarkerSwitch?.setChecked(ConfigManager.viewerSettings.isAnnoMarkerVisible())
        // The stored flag says whether annotations are hidden, so the switch shows its inverse.
        // For example, hidden = true leaves the "show all" switch unchecked.
        val showAllAnnotations = ConfigManager.isHideAllAnnotations()
        showAllAnnotationsSwitch?.setChecked(!showAllAnnotations)
        finerPenThicknessSwitch?.setChecked(ConfigManager.viewerSettings.isFinerPenThickness())
        straightAngleCorrectionSwitch?.setChecked(
                ConfigManager.viewerSettings.isStraightAngleCorrection()
        )
        maskingPopupSwitch?.setChecked(ConfigManager.viewerSettings.isMaskingPopup())
        // Keep-screen-on comes from AppSettings.syncSettings, not the viewer settings that
        // onPopupClosed saves.
        keepScreenOnSwitch?.setChecked(AppSettings.syncSettings.isKeepScreenOn())
        captureWithAnnoSwitch?.setChecked(ConfigManager.viewerSettings.isCaptureWithAnno())
        ignoreBackButtonSwitch?.setChecked(ConfigManager.viewerSettings.isIgnoreBackButton())
        singleFingerPanningGestureSwitch?.setChecked(
                ConfigManager.viewerSettings.isSingleFingerPanningGesture()
        )
        singleFingerPanningPenSwitch?.setChecked(
                ConfigManager.viewerSettings.isSingleFingerPanningPen()
        )
        useEraserGestureSwitch?.setChecked(ConfigManager.viewerSettings.isUseEraserGesture())
        useStylusSwitch?.setChecked(ConfigManager.viewerSettings.isUseStylus())
        usePressureSwitch?.setChecked(ConfigManager.viewerSettings.isUsePressure())
        useLongPressInPenModeSwitch?.setChecked(
                ConfigManager.viewerSettings.isUseLongPressInPenMode()
        )
        // Cover and flip switches are set last, through the same method later refreshes use.
        updateSingleCoverAndFlipSwitches()
    }

    /**
     * Replaces any earlier listener; passing null stops both nested listeners from reaching the
     * host.
     */
    fun setOnWritingViewSettingListener(listener: ActionListener?) {
        this.actionListener = listener
    }

    /**
     * Stores the controller without using it here; a later call replaces it.
     */
    fun setSlideActionController(controller: SlideUpContentController?) {
        this.slideUpController = controller
    }

    /**
     * Writes the shared viewer settings the switches here changed; the switches and buttons keep
     * their current state until the update methods are called again.
     */
    override fun onPopupClosed() {
        ConfigManager.viewerSettings.save()
    }

    companion object {
        const val DEFAULT_VALUE: Int = 0
    }

    /**
     * Pen-toolbar callbacks that, besides forwarding to the host, reverse the slide when editing
     * ends. Each step checks its view for null first, so a missing container or toolbar skips only
     * that step.
     */
    class PentoolbarAnimationListener(private val layout: WritingViewSettingsLayout) :
        PentoolbarManagementLayout.PenToolbarListener {
        /**
         * Only the host opens the editor; this class animates nothing on the way in.
         */
        override fun onEditRequested() {
            layout.actionListener?.openPenToolbarEditor()
        }

        /**
         * The container is made VISIBLE before its slide-left animation starts, so the animation
         * has something to draw. The toolbar's slide-right animation starts before its visibility
         * becomes GONE.
         */
        override fun onEditFinished() {
            val container = layout.containerLayout
            if (container != null) {
                container.visibility = View.VISIBLE
                container.startAnimation(
                        AnimationUtils.loadAnimation(
                                container.context,
                                R.anim.anim_showview_slideleft
                        )
                )
            }
            val pentoolbar = layout.pentoolbarManagementLayout
            if (pentoolbar != null) {
                pentoolbar.startAnimation(
                        AnimationUtils.loadAnimation(
                                pentoolbar.context,
                                R.anim.anim_hideview_slideright
                        )
                )
                pentoolbar.visibility = View.GONE
            }
            // post queues the runnable on this view's message queue, so it runs after the current
            // callback has returned and the visibility changes above have been applied.
            layout.post(LayoutTaskRunnable(24, layout))
        }

        /**
         * The flag is ignored; any change to the pen count asks the host to rebuild its pen
         * toolbar.
         */
        override fun onPenCountChanged(isPenMode: Boolean) {
            layout.actionListener?.refreshPenToolbar()
        }
    }

    /**
     * Same forwarding as PentoolbarAnimationListener, except that finishing an edit does nothing
     * here. With this listener, the settings container is not shown again and the toolbar is not
     * hidden.
     */
    class PentoolbarListener(private val layout: WritingViewSettingsLayout) :
        PentoolbarManagementLayout.PenToolbarListener {
        override fun onEditRequested() {
            layout.actionListener?.openPenToolbarEditor()
        }

        override fun onEditFinished() {
        }

        /**
         * As above, the flag is unused and only the host refresh runs.
         */
        override fun onPenCountChanged(isPenMode: Boolean) {
            layout.actionListener?.refreshPenToolbar()
        }
    }
}
