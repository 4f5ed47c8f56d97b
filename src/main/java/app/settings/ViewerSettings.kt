/*
 * Holds the viewer's options as one JSON-backed object. ConfigManager.load() builds it from the
 * view settings file, and every setter that ends in save() rewrites the whole file. Fields marked
 * with @Expose and a serialized name are stored. Fields marked @Expose(deserialize = false,
 * serialize = false) hold runtime display and DeX state, which save() skips. Several getters
 * combine stored and runtime flags, as in the status bar and inset checks, and two options are
 * paired so that turning one on turns the other off. The later part exposes the same fields under
 * other names, with setters that forward to the ones above and so also save.
 */
package app.settings

import app.control.DexMode
import app.drawing.model.StoragePaths
import com.belvirix.flexcilnote.ui.publicdata.CoverItem
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import geometry.FileStorage
import java.io.File
import app.viewmode.ColorFilterMode
import app.viewmode.PageLayoutMode
import app.display.PresentationMode

/**
 * The class has a no-argument constructor, which Gson uses. As a result, a key missing from a file
 * keeps the default written here instead of becoming zero or null.
 */
class ViewerSettings {
    @SerializedName("ignoreBackButton")
    @Expose
    private var ignoreBackButton: Boolean = false

    @SerializedName("singleFingerPanning")
    @Expose
    private var singleFingerPanning: Boolean = false

    @SerializedName("useStylus")
    @Expose
    private var useStylus: Boolean = false

    /**
     * These recent keys stay null until set, so their getters return null before anything is
     * recorded.
     */
    @SerializedName("recentPopupNoteDocumentKey")
    @Expose
    private var recentPopupNoteDocumentKey: String? = null

    @SerializedName("recentCoverKey")
    @Expose
    private var recentCoverKey: String? = null

    @SerializedName("recentCreateNoteFileName")
    @Expose
    private var recentCreateNoteFileName: String? = null

    @SerializedName("useLockScaleMain")
    @Expose
    private var useLockScaleMain: Boolean = false

    @SerializedName("useLockScalePopupNote")
    @Expose
    private var useLockScalePopupNote: Boolean = false

    @SerializedName("hideDocumentTabBar")
    @Expose
    private var hideDocumentTabBar: Boolean = false

    @SerializedName("useWritingModeEraserGesture")
    @Expose
    private var useWritingModeEraserGesture: Boolean = false

    @SerializedName("hideAllAnnotations")
    @Expose
    private var hideAllAnnotations: Boolean = false

    @SerializedName("useOnePageFlipMode")
    @Expose
    private var useOnePageFlipMode: Boolean = false

    @SerializedName("useSingleCoverView")
    @Expose
    private var useSingleCoverView: Boolean = false

    /**
     * The JSON key is spelled differently from the field and must stay as written for existing
     * files to be read back.
     */
    @SerializedName("useLowLaterncyView")
    @Expose
    private var useLowLatencyView: Boolean = false

    /**
     * ConfigManager.load() reads this value to set the smoothing flags. Storing a new value here
     * changes those flags only when load() runs again.
     */
    @SerializedName("labSmoothPType")
    @Expose
    private var labSmoothPType: Int = 0

    @Expose(deserialize = false, serialize = false)
    var isExternalDisplay: Boolean = false

    @Expose(deserialize = false, serialize = false)
    var isPresentationConnected: Boolean = false

    @Expose(deserialize = false, serialize = false)
    var isDexLaunched: Boolean = false

    @Expose(deserialize = false, serialize = false)
    var isDexActive: Boolean = false

    @SerializedName("showStatusBar")
    @Expose
    private var showStatusBar: Boolean = false

    @SerializedName("showNavigationBar")
    @Expose
    private var showNavigationBar: Boolean = false

    /**
     * Both scroll directions default to horizontal, and the page layout defaults to two pages side
     * by side.
     */
    @SerializedName("isHorzScroll")
    @Expose
    private var isHorzScroll: Boolean = true

    @SerializedName("isPopupHorzScroll")
    @Expose
    private var isPopupHorzScroll: Boolean = true

    @SerializedName("pageViewMode")
    @Expose
    private var pageViewMode: PageLayoutMode = PageLayoutMode.TWO_PAGE

    /**
     * Stored as the enum's int value, while pageViewMode above is stored as the enum itself.
     */
    @SerializedName("pdfColorFilterMode")
    @Expose
    private var pdfColorFilterMode: Int = ColorFilterMode.NORMAL.value

    @SerializedName("flxPresentationMode")
    @Expose
    private var flxPresentationMode: Int = PresentationMode.MIRRORING.value

    /**
     * This and every boolean option below default to true. The boolean options above, apart from
     * the two scroll options, default to false.
     */
    @SerializedName("usePresentationWithPopupNote")
    @Expose
    private var usePresentationWithPopupNote: Boolean = true

    @SerializedName("usePolygonDetection")
    @Expose
    private var usePolygonDetection: Boolean = true

    @SerializedName("useEllipseDetection")
    @Expose
    private var useEllipseDetection: Boolean = true

    @SerializedName("usePolylineDetection")
    @Expose
    private var usePolylineDetection: Boolean = true

    /**
     * Runtime only, like the flags above; isStatusBarVisible and shouldApplyStatusBarInset read
     * it.
     */
    @Expose(deserialize = false, serialize = false)
    var dexModeType: DexMode = DexMode.NONE

    @SerializedName("showReferenceLink")
    @Expose
    private var showReferenceLink: Boolean = true

    @SerializedName("showAnnotationMarker")
    @Expose
    private var showAnnotationMarker: Boolean = true

    @SerializedName("useFinerPenThickness")
    @Expose
    private var useFinerPenThickness: Boolean = true

    @SerializedName("useStraightAngleCorrection")
    @Expose
    private var useStraightAngleCorrection: Boolean = true

    @SerializedName("captureWithAnnotations")
    @Expose
    private var captureWithAnnotations: Boolean = true

    @SerializedName("singleFingerPanningInGesture")
    @Expose
    private var singleFingerPanningInGesture: Boolean = true

    @SerializedName("useStylusPressure")
    @Expose
    private var useStylusPressure: Boolean = true

    /**
     * useLongStayStraightLineAction only takes effect while this is on, as
     * isUseLongStayStraightLineAction checks.
     */
    @SerializedName("useLongPressInPenMode")
    @Expose
    private var useLongPressInPenMode: Boolean = true

    @SerializedName("useLongStayStraightLineAction")
    @Expose
    private var useLongStayStraightLineAction: Boolean = true

    @SerializedName("useMaskingAnswerPopup")
    @Expose
    private var useMaskingAnswerPopup: Boolean = true

    fun isUseLowLatencyView(): Boolean = useLowLatencyView

    fun isUseMaskingAnswerPopup(): Boolean = useMaskingAnswerPopup

    fun isUseOnePageFlipMode(): Boolean = useOnePageFlipMode

    fun isUsePolygonDetection(): Boolean = usePolygonDetection

    fun isUsePolylineDetection(): Boolean = usePolylineDetection

    /** Without stylus pressure the smooth pen takes its width from the stroke speed. */
    val isSpeedBasedPen: Boolean get() = !useStylusPressure

    /** Straight-angle correction, which the shape tools check before snapping and showing guides. */
    fun isEnabled(): Boolean = useStraightAngleCorrection

    fun isUsePresentationWithPopupNote(): Boolean = usePresentationWithPopupNote

    fun isUseSingleCoverView(): Boolean = useSingleCoverView

    fun isUseStraightAngleCorrection(): Boolean = useStraightAngleCorrection

    fun isUseStylus(): Boolean = useStylus

    fun isUseStylusPressure(): Boolean = useStylusPressure

    fun isUseWritingModeEraserGesture(): Boolean = useWritingModeEraserGesture

    fun isHorzScroll(): Boolean = isHorzScroll

    /**
     * There is one lock setting per surface: true picks the popup note's lock, false the main
     * view's.
     */
    fun isUseLockScale(isPopupNote: Boolean): Boolean = if (isPopupNote) useLockScalePopupNote else useLockScaleMain

    fun isPopupHorzScroll(): Boolean = isPopupHorzScroll

    fun save() {
        val settingPath = StoragePaths.getPlatformSettingPath()
        val dir = File(settingPath)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val viewPath = StoragePaths.getWritingViewSettingPath()
        try {
            val gson: Gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
            val fw = FileStorage.BitmapDecoder.openWriter(FileStorage.instance, viewPath)
            try {
                gson.toJson(this, fw)
                fw.flush()
            } finally {
                fw.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setCaptureWithAnnotations(captureWithAnnotations: Boolean) {
        this.captureWithAnnotations = captureWithAnnotations
        save()
    }

    fun setHideAllAnnotations(hideAllAnnotations: Boolean) {
        this.hideAllAnnotations = hideAllAnnotations
        save()
    }

    /**
     * Changes the value in memory only; it reaches the file when another setter next calls save().
     */
    fun setHideDocumentTabBar(hideDocTabBar: Boolean) {
        hideDocumentTabBar = hideDocTabBar
    }

    /**
     * With withUpdate false, the change is kept in memory until a later save().
     */
    fun setHorzScroll(isHorz: Boolean, withUpdate: Boolean) {
        isHorzScroll = isHorz
        if (withUpdate) save()
    }

    fun setIgnoreBackButton(ignoreBackButton: Boolean, withUpdate: Boolean) {
        this.ignoreBackButton = ignoreBackButton
        if (withUpdate) save()
    }

    fun setLabSmoothPType(labSmoothPType: Int) {
        this.labSmoothPType = labSmoothPType
        save()
    }

    fun setPdfColorFilterMode(mode: ColorFilterMode) {
        // Only the enum's int value is kept, so getPdfColorFilterMode returns that int, not the
        // enum.
        pdfColorFilterMode = mode.value
        save()
    }

    fun setPageViewMode(mode: PageLayoutMode) {
        pageViewMode = mode
        save()
    }

    fun setPopupHorzScroll(isHorz: Boolean) {
        isPopupHorzScroll = isHorz
        save()
    }

    fun setFlxPresentationMode(mode: Int) {
        flxPresentationMode = mode
        save()
    }

    fun setRecentCoverKey(coverItem: CoverItem) {
        recentCoverKey = coverItem.key.toCharArray().let { String(it) }
        save()
    }

    fun isNavigationBarEnabled(): Boolean = showNavigationBar

    fun setRecentCreateNoteFileName(createNote: String?) {
        recentCreateNoteFileName = createNote
        save()
    }

    /**
     * In classic DeX mode while DeX is active, this follows the navigation bar option. Otherwise,
     * a connected presentation on an external display forces true, and in every other case the
     * stored status bar option decides. Example: with DeX inactive and both the external display
     * and presentation flags true, the result is true even with showStatusBar off.
     */
    fun isStatusBarVisible(): Boolean {
        if (isDexActive && dexModeType == DexMode.CLASSIC_DEX_MODE) return showNavigationBar
        return if (isExternalDisplay && isPresentationConnected) true else showStatusBar
    }

    fun setRecentPopupNoteDocumentKey(docKey: String) {
        recentPopupNoteDocumentKey = docKey
        save()
    }

    // Only active while long press in pen mode is enabled
    fun isUseLongStayStraightLineAction(): Boolean {
        if (useLongPressInPenMode) {
            return useLongStayStraightLineAction
        }
        return false
    }

    fun setShowAnnotationMarker(showMarker: Boolean) {
        showAnnotationMarker = showMarker
        save()
    }

    fun isCaptureWithAnnotations(): Boolean = captureWithAnnotations

    fun setShowNavigationBar(showNavigation: Boolean, withUpdate: Boolean) {
        showNavigationBar = showNavigation
        if (withUpdate) save()
    }

    fun isHideAllAnnotations(): Boolean = hideAllAnnotations

    fun setShowReferenceLink(showReference: Boolean) {
        showReferenceLink = showReference
        save()
    }

    fun isHideDocumentTabBar(): Boolean = hideDocumentTabBar

    fun setShowStatusBar(showStatus: Boolean) {
        showStatusBar = showStatus
        save()
    }

    fun isIgnoreBackButton(): Boolean = ignoreBackButton

    fun setSingleFingerPanningInGesture(allowSingle: Boolean) {
        singleFingerPanningInGesture = allowSingle
        save()
    }

    fun getLabSmoothPType(): Int = labSmoothPType

    fun setSingleFingerPanning(enabled: Boolean) {
        singleFingerPanning = enabled
        save()
    }

    /**
     * Never true while DeX is active; otherwise true exactly when the navigation bar option is
     * off.
     */
    fun shouldHideNavigationBar(): Boolean = !isDexActive && !showNavigationBar

    fun setUseEllipseDetection(enabled: Boolean) {
        useEllipseDetection = enabled
        save()
    }

    // Depends on DeX state, external display and the status/navigation bar options
    fun shouldApplyStatusBarInset(): Boolean {
        // Without DeX on an external display, the inset applies unless DeX was launched. Without
        // DeX on the device itself, it applies when the status bar shows and the navigation bar
        // option is off; there isStatusBarVisible() reduces to showStatusBar, because DeX and the
        // external display are both false. With DeX active, it applies only outside the new DeX
        // mode on the device's own display.
        if (!isDexActive) {
            if (isExternalDisplay) {
                return !isDexLaunched
            }
            return isStatusBarVisible() && !showNavigationBar
        } else {
            if (dexModeType != DexMode.NEW_DEX_MODE && !isExternalDisplay) {
                return true
            }
            return false
        }
    }

    fun setUseFinerPenThickness(enabled: Boolean) {
        useFinerPenThickness = enabled
        save()
    }

    fun getPageViewMode(): PageLayoutMode = pageViewMode

    fun setUseLockScale(isPopupNote: Boolean, lock: Boolean) {
        if (isPopupNote) {
            useLockScalePopupNote = lock
        } else {
            useLockScaleMain = lock
        }
        save()
    }

    fun getPdfColorFilterMode(): Int = pdfColorFilterMode

    fun setUseLongPressInPenMode(enabled: Boolean) {
        useLongPressInPenMode = enabled
        save()
    }

    fun getFlxPresentationMode(): Int = flxPresentationMode

    fun setUseLowLatencyView(enabled: Boolean) {
        useLowLatencyView = enabled
        save()
    }

    fun isShowNavigationBar(): Boolean = showNavigationBar

    fun setUseMaskingAnswerPopup(enabled: Boolean) {
        useMaskingAnswerPopup = enabled
        save()
    }

    fun isShowStatusBar(): Boolean {
        return showStatusBar
    }

    fun setUseOnePageFlipMode(enabled: Boolean) {
        useOnePageFlipMode = enabled
        // One-page flip and single cover exclude each other. Turning this on clears single cover;
        // turning it off leaves single cover alone.
        if (enabled) {
            useSingleCoverView = false
        }
        save()
    }

    fun getRecentCoverKey(): String? = recentCoverKey

    fun setUsePolygonDetection(enabled: Boolean) {
        usePolygonDetection = enabled
        save()
    }

    fun getRecentCreateNoteFileName(): String? = recentCreateNoteFileName

    fun setUsePolylineDetection(enabled: Boolean) {
        usePolylineDetection = enabled
        save()
    }

    fun getRecentPopupNoteDocumentKey(): String? {
        return recentPopupNoteDocumentKey
    }

    fun setUsePresentationWithPopupNote(enabled: Boolean) {
        usePresentationWithPopupNote = enabled
        save()
    }

    fun isShowAnnotationMarker(): Boolean = showAnnotationMarker

    fun setUseSingleCoverView(enabled: Boolean) {
        useSingleCoverView = enabled
        // Mirrors setUseOnePageFlipMode: enabling single cover clears one-page flip.
        if (enabled) {
            useOnePageFlipMode = false
        }
        save()
    }

    fun isShowReferenceLink(): Boolean = showReferenceLink

    fun setUseStraightAngleCorrection(enabled: Boolean) {
        useStraightAngleCorrection = enabled
        save()
    }

    fun isSingleFingerPanningEnabled(): Boolean {
        // Picks the gesture-mode value while ConfigManager is in gesture mode and the other value
        // in every other mode. Reading ConfigManager here initialises it, and so runs its load(),
        // if nothing has touched it yet.
        val useSinglePanning = if (ConfigManager.isGestureMode) {
            singleFingerPanningInGesture
        } else {
            singleFingerPanning
        }
        return useSinglePanning
    }

    fun setUseStylus(enabled: Boolean) {
        useStylus = enabled
        save()
    }

    fun isSingleFingerPanningInGesture(): Boolean = singleFingerPanningInGesture

    fun setUseStylusPressure(enabled: Boolean) {
        useStylusPressure = enabled
        save()
    }

    fun isSingleFingerPanning(): Boolean = singleFingerPanning

    fun setUseWritingModeEraserGesture(enabled: Boolean) {
        useWritingModeEraserGesture = enabled
        save()
    }

    fun isUseEllipseDetection(): Boolean = useEllipseDetection

    fun isUseFinerPenThickness(): Boolean = useFinerPenThickness

    fun isUseLongPressInPenMode(): Boolean = useLongPressInPenMode

    // --- The names other files read the same settings under ---

    /** Colour filter of the page, as its [ColorFilterMode.value]. */
    val colorMode: Int get() = pdfColorFilterMode
    /**
     * These four functions and colorMode all return the same stored int.
     */
    fun colorFilterMode(): Int = pdfColorFilterMode
    fun getColorFilterMode(): Int = pdfColorFilterMode
    fun getColorFilterModeValue(): Int = pdfColorFilterMode
    fun currentColorFilterMode(): Int = pdfColorFilterMode
    fun setColorFilterMode(mode: ColorFilterMode) = setPdfColorFilterMode(mode)

    fun getPageLayoutMode(): PageLayoutMode = pageViewMode
    fun setPageLayoutMode(mode: PageLayoutMode) = setPageViewMode(mode)
    /**
     * Only TWO_PAGE counts; any other layout mode gives false.
     */
    fun isDoublePageMode(): Boolean = pageViewMode == PageLayoutMode.TWO_PAGE

    /** External display mode, as its [PresentationMode] value. */
    val viewMode: Int get() = flxPresentationMode
    fun getPresentationMode(): Int = flxPresentationMode
    fun setPresentationMode(mode: Int) = setFlxPresentationMode(mode)
    fun isPresentationWithPopupNote(): Boolean = usePresentationWithPopupNote

    /**
     * isScrollMode and the horizontal names all report horizontal scrolling; isVertical is simply
     * its negation.
     */
    fun isScrollMode(): Boolean = isHorzScroll
    fun setScrollMode(isHorz: Boolean, withUpdate: Boolean) = setHorzScroll(isHorz, withUpdate)
    fun isHorizontalScroll(): Boolean = isHorzScroll
    fun isHorizontalScrollMode(): Boolean = isHorzScroll
    val isHorizontal: Boolean get() = isHorzScroll
    val isVertical: Boolean get() = !isHorzScroll
    fun isPopupHorizontalScroll(): Boolean = isPopupHorzScroll
    fun isPopupScrollEnabled(): Boolean = isPopupHorzScroll
    /** The one-page flip option, as the viewer page's flip switch listener sets it. */
    fun setViewerOptionEnabled(enabled: Boolean) = setUseOnePageFlipMode(enabled)
    /** The single-cover switch of the viewer settings. */
    fun setShowCover(enabled: Boolean) = setUseSingleCoverView(enabled)
    fun setPopupScrollEnabled(isHorz: Boolean) = setPopupHorzScroll(isHorz)

    fun getIsHideAllAnnotations(): Boolean = hideAllAnnotations
    fun isDocTabBarHidden(): Boolean = hideDocumentTabBar
    fun isTabBarHidden(): Boolean = hideDocumentTabBar

    /**
     * The last note key is the popup note document key, and setting it saves the file.
     */
    fun getLastNoteKey(): String? = recentPopupNoteDocumentKey
    fun setLastNoteKey(docKey: String) = setRecentPopupNoteDocumentKey(docKey)

    fun isShowRefLink(): Boolean = showReferenceLink
    fun isReflinkEnabled(): Boolean = showReferenceLink
    fun isShowAnnoMarker(): Boolean = showAnnotationMarker
    fun isAnnoMarkerVisible(): Boolean = showAnnotationMarker
    fun isCaptureWithAnno(): Boolean = captureWithAnnotations
    fun isCaptureWithAnnotation(): Boolean = captureWithAnnotations
    fun isShowNavBar(): Boolean = showNavigationBar
    fun isNavBarVisible(): Boolean = showNavigationBar
    fun isNavigationBarShown(): Boolean = showNavigationBar
    fun isNavigationBarVisible(): Boolean = showNavigationBar
    fun isStatusBarShown(): Boolean = isShowStatusBar()

    fun isFinerPenThickness(): Boolean = useFinerPenThickness
    fun isFineStrokeStepEnabled(): Boolean = useFinerPenThickness
    fun isStraightAngleCorrection(): Boolean = useStraightAngleCorrection
    fun isAngleSnapEnabled(): Boolean = useStraightAngleCorrection
    val isSnapToAxis: Boolean get() = useStraightAngleCorrection
    fun isMaskingPopup(): Boolean = useMaskingAnswerPopup
    fun isUsePressure(): Boolean = useStylusPressure
    fun isPressureSensitive(): Boolean = useStylusPressure
    fun isUseEraserGesture(): Boolean = useWritingModeEraserGesture
    /** Scribbling over strokes with the pen erases them. */
    val isScribbleEraseEnabled: Boolean get() = useWritingModeEraserGesture
    fun isLongPressInPenModeEnabled(): Boolean = useLongPressInPenMode
    fun isOnePageFlipping(): Boolean = useOnePageFlipMode
    fun isSingleCoverView(): Boolean = useSingleCoverView
    fun isSingleFingerPanningGesture(): Boolean = singleFingerPanningInGesture
    fun isSingleFingerPanningPen(): Boolean = singleFingerPanning
    /**
     * Depends on ConfigManager's input mode rather than on a stored value of its own.
     */
    fun isOneFingerScrollEnabled(): Boolean = isSingleFingerPanningEnabled()

    /** Only the stylus writes; a finger scrolls. */
    fun isStylusMode(): Boolean = useStylus
    /**
     * All these names return the stylus-only option; isStylusConnected reports that option, not a
     * detected device.
     */
    fun isPenOnlyMode(): Boolean = useStylus
    fun isFingerTouchDisabled(): Boolean = useStylus

    /** Multi-finger taps (on the editor's gesture layer) count only while finger touch is on. */
    fun isMultiFingerTapEnabled(): Boolean = !isFingerTouchDisabled()
    fun isStylusConnected(): Boolean = useStylus
    fun setStylusMode(enabled: Boolean) = setUseStylus(enabled)

    fun isLowLatencyEnabled(): Boolean = useLowLatencyView
    /**
     * Assignment goes through setUseLowLatencyView, so every write saves the file.
     */
    var useFbrLowLatency: Boolean
        get() = useLowLatencyView
        set(value) = setUseLowLatencyView(value)

    // Shape recognition of the lab panel and the pen view
    var usePolygon: Boolean
        get() = usePolygonDetection
        set(value) = setUsePolygonDetection(value)
    /**
     * As with usePolygon, each assignment here saves the file; the read-only names below return
     * the same fields.
     */
    var useEllipse: Boolean
        get() = useEllipseDetection
        set(value) = setUseEllipseDetection(value)
    var usePolyline: Boolean
        get() = usePolylineDetection
        set(value) = setUsePolylineDetection(value)
    val isPolygonDetection: Boolean get() = usePolygonDetection
    val isPolylineDetection: Boolean get() = usePolylineDetection
    /**
     * isClosedShapeEnabled reads polygon detection and isOpenShapeEnabled reads polyline
     * detection.
     */
    val isClosedShapeEnabled: Boolean get() = usePolygonDetection
    val isOpenShapeEnabled: Boolean get() = usePolylineDetection

    /** Lab smoothing preset of the smooth pen (0 none, 1 and 2 the presets ConfigManager applies). */
    var smoothPenType: Int
        get() = labSmoothPType
        set(value) = setLabSmoothPType(value)

    /**
     * These mirror runtime state only; no saved value backs them.
     */
    val dexMode: DexMode get() = dexModeType
    val dexModeEnabled: Boolean get() = isDexActive
    /**
     * Returns the same value as shouldApplyStatusBarInset.
     */
    fun useTopPadding(): Boolean = shouldApplyStatusBarInset()

    // First-run layout, under the names DocumentManager's first start calls them by. The field
    // defaults are the large-screen layout; a phone turns to vertical, single-page reading.

    fun applyLargeScreenDefaults() = save()

    /** Horizontal page scrolling in the editor. */
    fun setPanelVisible(visible: Boolean, withUpdate: Boolean) = setHorzScroll(visible, withUpdate)

    /**
     * Sets the navigation bar option; with withUpdate false, nothing is saved.
     */
    fun setToolbarPinned(pinned: Boolean, withUpdate: Boolean) = setShowNavigationBar(pinned, withUpdate)

    /** Two pages side by side when on, one page when off. */
    fun setGridVisible(visible: Boolean, withUpdate: Boolean) {
        // Unlike setPageViewMode, this saves only when withUpdate is true. Example:
        // setGridVisible(false, false) switches to ONE_PAGE in memory and leaves the file as it
        // was.
        pageViewMode = if (visible) PageLayoutMode.TWO_PAGE else PageLayoutMode.ONE_PAGE
        if (withUpdate) save()
    }

    /** Horizontal scrolling in the popup note; saves the settings. */
    fun setCompactMode(horizontal: Boolean) = setPopupHorzScroll(horizontal)

    // What a new note was made with, remembered for the next quick note.
    fun applyCover(cover: CoverItem) = setRecentCoverKey(cover)

    /**
     * Forwards to setRecentCreateNoteFileName, so a null name is stored and saved as null.
     */
    fun applyTemplate(templateFileName: String?) = setRecentCreateNoteFileName(templateFileName)

    /** The library's recent list (file item keys, newest first); the editor's open tabs are [app.document.core.RecentDocuments]. */
    fun addRecentDocument(fileItemKey: String) = app.document.core.DocumentManager.loadExecutor.addKey(fileItemKey)

    // Editor page layout and keyboard placement options, under the names the writing fragment
    // reads them by. No other setting means the same, so each is stored as it is.
    @SerializedName("fitWidth")
    @Expose
    var isFitWidth: Boolean = true

    @SerializedName("autoFit")
    @Expose
    var isAutoFit: Boolean = false

    @SerializedName("fixedPage")
    @Expose
    var isFixedPage: Boolean = false

    /** The navigation bar is hidden, so nothing of the system chrome sits below the editor. */
    fun isImmersive(): Boolean = shouldHideNavigationBar()

    /** Both system bars are hidden. */
    val isFullScreen: Boolean get() = !isStatusBarVisible() && shouldHideNavigationBar()

    /** With the tab bar hidden, the editor shows the simple more-documents button instead. */
    fun useSimplyMoreDocButton(): Boolean = hideDocumentTabBar

    /** Whether a held pen stroke is watched to become a straight line (the stroke sampler's input). */
    fun getInputMode(): Boolean = isUseLongStayStraightLineAction()

    /** [getInputMode] in the form the editor's touch-down asks it. */
    fun isInputMode(): Boolean = getInputMode()

    /** [isEnabled] in property form. */
    @get:JvmName("isEnabledNow")
    val isEnabled: Boolean get() = isEnabled()
}
