package app.control

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.os.SystemClock
import android.util.Size
import android.util.SizeF
import android.view.View
import app.pagestore.MarkerType
import app.settings.ConfigManager
import app.filemanager.option.ViewMode
import com.belvirix.flexcilnote.edu.R
import geometry.ViewUtils
import kotlin.math.max
import kotlin.math.min

object ViewMetrics {
    /** What the status bar takes off the top of the window; popups are placed below it. */
    val topInset: Int get() = statusBarHeight


    fun isLandscape(): Boolean {
        return orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    fun isOpaque(color: Int): Boolean {
        // Alpha is the top byte of an ARGB int, so only a full 0xFF alpha counts as opaque.
        return (color shr 24 and 0xFF) >= 255
    }

    fun isGray(color: Int): Boolean {
        // The integer average equals 255 only when all three channels are 255, so this is true
        // just for white.
        return (Color.red(color) + Color.green(color) + Color.blue(color)) / 3 == 255
    }

    fun getEffectiveAlpha(color: Int): Int {
        return if (isOpaque(color)) 255 else max(0, min(255, Color.alpha(color)))
    }

    /**
     * dp 값을 픽셀로 변환합니다. 곱한 결과를 정수로 잘라서 사용합니다.
     */
    fun dpToPixel(dp: Int): Int {
        // The product is truncated after multiplying, so on a 2.625 density screen 10 dp gives
        // 26 px.
        return (dp * Resources.getSystem().displayMetrics.density).toInt()
    }

    fun getThinLineWidth(): Float {
        return density * 0.6f
    }

    fun getScreenSize(): Size {
        return screenSize
    }

    fun getAvailableHeight(): Int {
        // Starts from the full display height and subtracts each system bar only when the viewer
        // settings show it.
        var availableHeight: Int = screenSize.height
        if (ConfigManager.viewerSettings.isStatusBarShown()) {
            availableHeight -= statusBarHeight
        }
        if (ConfigManager.viewerSettings.isNavigationBarShown()) {
            availableHeight -= navigationBarHeight
        }
        return availableHeight
    }

    /**
     * 보기 모드에 따라 펜 툴바 높이만큼의 오프셋을 반환합니다.
     */
    fun getToolbarOffset(ignoreToolbar: Boolean): Float {
        if (ignoreToolbar) {
            return 0f
        }
        // FULL mode reserves no toolbar space, while MEDIUM and SIMPLY both reserve the pen
        // toolbar height.
        return when (ConfigManager.getViewMode()) {
            ViewMode.FULL -> 0f
            ViewMode.MEDIUM -> pentoolbarHeight
            ViewMode.SIMPLY -> pentoolbarHeight
        }
    }

    /**
     * Room the page slider leaves for the pen toolbar: the toolbar offset of the current view mode
     * in vertical layout, none in horizontal layout where the toolbar is off the scroll axis.
     */
    fun getToolbarHeightForLevel(isHorizontalLayout: Boolean): Float =
        if (isHorizontalLayout) 0f else getToolbarOffset(false)

    /**
     * Rect of a sticky-note icon in page-width units, hanging down and right from [point] (its
     * top-left corner).
     */
    fun buildTopAnchorNoteRect(point: PointF): RectF =
        RectF(point.x, point.y, point.x + STICKY_NOTE_ICON_EXTENT, point.y + STICKY_NOTE_ICON_EXTENT)

    /** Gap between a selection's right edge and the object menu: the menus' 8dp side padding. */
    fun getPopupMenuOffset(): Float = 8f * density

    /** Icon side in page-width units: 24dp on a page shown 600dp wide. */
    private const val STICKY_NOTE_ICON_EXTENT = 0.04f

    @SuppressLint("InternalInsetResource")
    fun getNavigationBarHeight(context: Context): Int {
        // Reads the platform's internal dimen by name; a result of 0 means it was not found, so a
        // 42 dp fallback is used.
        val resourceId =
            context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            context.resources.getDimensionPixelSize(resourceId)
        } else {
            ViewUtils.dpToPx(context, 42).toInt()
        }
    }

    fun initDimensions(context: Context) {
        // Any resource failure is only printed, so fields not yet assigned keep their init block
        // defaults.
        try {
            isLargeScreen =
                (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE

            context.resources.getDimension(R.dimen.smallcompact_layout_checker)
            layoutCheckerValue =
                context.resources.getDimension(R.dimen.layout_checker).toInt()
            popupNoteLayoutChecker =
                context.resources.getDimension(R.dimen.popupnote_layoutchecker).toInt()
            pentoolbarHeight = context.resources.getDimension(R.dimen.writing_pentoolbar_height)
            minDocTabWidth = context.resources.getDimension(R.dimen.min_doctab_width).toInt()
            context.resources.getDimension(R.dimen.writing_pentoolbar_height)
            floatingToolbarFoldingWidth = context.resources.getDimension(R.dimen.floatingtoolbar_inner_container_foldingWidth)
            ballonMinTop = context.resources.getDimension(R.dimen.ballon_pos_min_top)
            colorPickerWidth = context.resources.getDimension(R.dimen.ballon_colorpicker_width)
            colorPickerHeight = context.resources.getDimension(R.dimen.ballon_colorpicker_height)
            transparencyAreaHeight =
                context.resources.getDimension(R.dimen.toolbar_transparency_area_height)

            // One dp in pixels; the dp-based sizes below are multiples of it, so it must be set
            // before them.
            density =
                ViewUtils.dpToPx(context, 1)
            context.resources.getDimension(R.dimen.onemilli)
            strokeWidth = 4 * density
            thinSpacing = (10 * density).toInt()
            paddingLeft = 8 * density
            paddingTop = 8 * density
            paddingRight = 8 * density
            paddingBottom = 8 * density
            handleSize = ViewUtils.dpToPx(context, 4)
            spacingMedium = ViewUtils.dpToPx(context, 4)
            spacingSmall = ViewUtils.dpToPx(context, 2)
            spacingXLarge = ViewUtils.dpToPx(context, 10)
            iconSpacing = 3 * density
            negativeOffset = ViewUtils.dpToPx(context, -8)
            itemSpacing = 8 * density

            // 화면 크기 정보 업데이트
            updateScreenMetrics(context)

            // 시스템 bar 높이
            statusBarHeight = ViewUtils.dpToPx(context, 24).toInt()
            val statusBarResourceId =
                context.resources.getIdentifier("status_bar_height", "dimen", "android")
            if (statusBarResourceId > 0) {
                statusBarHeight =
                    context.resources.getDimensionPixelSize(statusBarResourceId)
            }
            navigationBarHeight = getNavigationBarHeight(context)

            fabSize = ViewUtils.dpToPx(context, 44).toInt()
            smallFabSize = ViewUtils.dpToPx(context, 30).toInt()

            // 왼쪽 패널 및 사이드 메뉴 너비
            leftPanelOpenWidth =
                context.resources.getDimension(R.dimen.writing_leftpannel_open_width)
                    .toInt()
            sideMenuOpenWidth =
                context.resources.getDimension(R.dimen.writing_sidemenu_open_width).toInt()
            context.resources.getDimension(R.dimen.writing_sidemenu_anno_item_height)
            markerSpacing = 3 * density
            toolbarMinHeight = 60 * density
            // This is a fraction of the 768 reference rather than pixels; at density 2 it is 8 /
            // 768.
            markerTailOffset = 4 * density / 768f
            gesturePenStrokeColor = context.resources.getColor(
                R.color.color_gesturepen_stroke_color, null
            )
            context.resources.getColor(
                R.color.color_blink_stroke_color, null
            )
            blinkFillColor = context.resources.getColor(
                R.color.color_blink_fill_color, null
            )
            selectionPdfTextColor = context.resources.getColor(
                R.color.color_writing_selection_pdftext, null
            )
            selectionPdfMultipleTextColor = context.resources.getColor(
                R.color.color_writing_selection_pdfmultipletext, null
            )
            captureAreaFillColor = context.resources.getColor(
                R.color.color_writing_selection_capture_area_fill, null
            )
            captureAreaStrokeColor = context.resources.getColor(
                R.color.color_writing_selection_capture_area_stroke, null
            )
            objCornerHandleColor = context.resources.getColor(
                R.color.color_writing_selection_obj_cornerhandle, null
            )
            objStrokeColor = context.resources.getColor(
                R.color.color_writing_selection_obj_stroke, null
            )
            objCropCornerHandleColor = context.resources.getColor(
                R.color.color_writing_selection_obj_cropCornerHandle, null
            )
            context.resources.getDimension(R.dimen.sidemenu_navigation_item_height)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 화면 정보를 업데이트합니다.
     */
    fun updateScreenMetrics(context: Context) {
        // Call again after a configuration change, because orientation, size and screen class are
        // cached here.
        orientation = context.resources.configuration.orientation
        screenSize = Size(
            context.resources.displayMetrics.widthPixels,
            context.resources.displayMetrics.heightPixels
        )
        isLargeScreen =
            ((context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
    }

    /**
     * 기기가 컴팩트 레이아웃인지 확인합니다.
     */
    fun isCompactLayout(): Boolean {
        // A screen below the large size class is always compact; otherwise a checker value above 1
        // makes it non-compact.
        if (!isLargeScreen) {
            return true
        }
        return if (layoutCheckerValue > 1) false else true
    }

    /**
     * Rect from the view's x and y plus size, shifted by each ancestor's position up to the first
     * non-View parent. A null view gives an empty Rect.
     */
    fun getAbsoluteRect(view: View?): Rect {
        if (view == null) return Rect()
        val left = view.x.toInt()
        val top = view.y.toInt()
        val right = left + view.width
        val bottom = top + view.height
        val rect = Rect()
        rect.set(left, top, right, bottom)
        val parent = view.parent

        if (parent is View) {
            val parentAbsoluteRect = getRootRect(parent)
            rect.offset(parentAbsoluteRect.left, parentAbsoluteRect.top)
        }
        return rect
    }

    fun getRootRect(view: View?): Rect {
        if (view == null) return Rect()
        return getAbsoluteRect(view)
    }

    fun getRectInWritingView(view: View?): Rect {
        if (view == null) return Rect()
        val left = view.x.toInt()
        val top = view.y.toInt()
        val right = left + view.width
        val bottom = top + view.height
        val rect = Rect()
        rect.set(left, top, right, bottom)
        val parent = view.parent
        if (parent is View) {
            // The walk stops at the content view layout, which is treated as the origin, so that
            // layout adds no offset.
            if (parent.id == R.id.id_writing_fragment_contentviewlayout) {
                return Rect()
            }
            val parentRect = getRectInWritingView(parent)
            rect.offset(parentRect.left, parentRect.top)
        }
        return rect
    }

    /**
     * 중심점과 크기로 좌상단 좌표를 구합니다.
     */
    fun offsetToCenter(point: PointF, size: SizeF): PointF {
        return PointF(
            point.x - size.width / 2,
            point.y - size.height / 2
        )
    }

    fun blendWithWhite(color: Int): Int {
        // A fully transparent color maps to white and an opaque color keeps its RGB. Alpha 128
        // gives about 0.5 * channel + 127.
        val alpha = getEffectiveAlpha(color) / 255f
        val whiteWeight = max(0f, (1f - alpha) * 255).toInt()
        val r = Color.red(color) * alpha + whiteWeight
        val g = Color.green(color) * alpha + whiteWeight
        val b = Color.blue(color) * alpha + whiteWeight
        return Color.argb(
            255,
            max(0, min(255, r.toInt())),
            max(0, min(255, g.toInt())),
            max(0, min(255, b.toInt()))
        )
    }

    fun setThrottledClickListener(
        view: View,
        intervalMs: Long,
        onClick: (View) -> Unit
    ) {
        view.setOnClickListener(ThrottledClickListener(intervalMs, onClick))
    }

    fun getMaxPopupWidth(): Int {
        // Small screens get at least 330 px or half the width, whichever is larger; large screens
        // always get 520.
        val effectiveMax = screenSize.width / 2
        return if (!isLargeScreen) {
            max(effectiveMax, 330)
        } else {
            520
        }
    }

    @JvmStatic
    fun formatPercent(value: Int): String {
        // The doubled percent sign prints a literal %, so 42 becomes "42%".
        return String.format("%d%%", value)
    }

    fun formatPx(value: Float): String {
        // Uses the default locale, so the decimal separator may be a comma.
        return String.format("%.1fpx", value)
    }

    @SuppressLint("UseKtx")
    fun toOpaqueColor(color: Int): Int {
        val alpha = 255
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        return Color.argb(alpha, red, green, blue)
    }

    fun toHexColor(color: Int): String {
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        // Alpha is dropped; only lowercase RGB hex such as "#4793ef" is produced.
        return String.format("#%02x%02x%02x", red, green, blue)
    }

    fun getMarkerRect(
        anchor: PointF,
        keepInBounds: Boolean,
        markerType: MarkerType
    ): RectF {
        // markerHalfWidth is a small ratio, so the anchor and the tail offset must be in the same
        // normalized units.
        val markerSize = markerHalfWidth
        val frameLeft = anchor.x - markerSize
        val frameTop = anchor.y
        val rect = RectF(frameLeft, frameTop, anchor.x, anchor.y + markerSize)
        // Shifts the rect left by the tail offset, before the bounds clamp runs.
        rect.offset(-markerTailOffset, -0f)
        // The clamp only moves the rect to non-negative coordinates and never shrinks it.
        if (keepInBounds) {
            if (rect.left < 0f) {
                rect.offset(-rect.left, 0f)
            }
            if (rect.top < 0f) {
                rect.offset(0f, -rect.top)
            }
        }
        return rect
    }

    fun getRotatedMarkerRect(
        frameRect: RectF,
        referenceType: MarkerType,
        rotation: Float
    ): RectF {
        // The caller's rect is copied, so rotating it never changes the argument.
        val frameRect = RectF(frameRect)
        if (rotation != 0f) {
            val matrix = Matrix()
            matrix.setRotate(
                rotation,
                frameRect.centerX(),
                frameRect.centerY()
            )
            // mapRect replaces the rect with the axis-aligned bounds of the rotated rect, and the
            // marker is anchored at its top-left.
            matrix.mapRect(frameRect)
        }
        val frameLeft = min(frameRect.left, frameRect.right)
        val frameTop = min(frameRect.top, frameRect.bottom)
        val frameSize = PointF(frameLeft, frameTop)
        val markerRect = getMarkerRect(
            frameSize,
            true,
            referenceType
        )
        // getMarkerRect was already called with keepInBounds true, so this clamp repeats that one.
        if (markerRect.left < 0f) {
            markerRect.offset(-markerRect.left, 0f)
        }
        if (markerRect.top < 0f) {
            markerRect.offset(0f, -markerRect.top)
        }
        return markerRect
    }

    const val delayMs = 1200L
    var handleSize: Float
    var orientation: Int
    var toolbarMinHeight: Float
    var ballonMinTop: Float
    /** Size of the colour picker popup opened from a shape or pen menu. */
    var colorPickerWidth: Float = 0f
    var colorPickerHeight: Float = 0f
    var selectionPdfTextColor: Int
    var selectionPdfMultipleTextColor: Int
    var captureAreaFillColor: Int
    var captureAreaStrokeColor: Int
    var objCornerHandleColor: Int
    var objStrokeColor: Int
    var objCropCornerHandleColor: Int
    @JvmField
    var blinkFillColor: Int

    var sideMenuOpenWidth: Int

    var layoutCheckerValue: Int

    @JvmField
    var statusBarHeight: Int
    var navigationBarHeight: Int
    @JvmField
    var screenSize: Size
    @JvmField
    var density: Float
    var strokeWidth: Float

    /** Half the width and height below which a dragged shape is enlarged to stay visible (5 dp). */
    val minShapeWidth: Float get() = density * 5f
    val minShapeHeight: Float get() = density * 5f

    /** Largest width change of the smooth pen between two samples in speed mode (1 dp). */
    val maxWidthStep: Float get() = density
    var isLargeScreen: Boolean
        private set
    var paddingLeft: Float
    var paddingTop: Float
    var paddingRight: Float
    var paddingBottom: Float
    var gesturePenStrokeColor: Int
        private set
    var markerSpacing: Float
    const val backgroundAlpha = 230
    const val minScale = 1.0f
    var thinSpacing: Int
    const val unitValue = 1f
    const val alphaOpaque = 255
    const val alphaTranslucent = 153
    var leftPanelOpenWidth: Int
    const val touchSlopRatio = 0.02f
    const val transparencyStep = 0.1f
    var minDocTabWidth = 200
    var popupNoteLayoutChecker: Int
    var itemSpacing: Float
    var pentoolbarHeight: Float = 0f
    var floatingToolbarFoldingWidth: Float
    var transparencyAreaHeight: Float
    /**
     * Several of these constants are fractions of the 2048 page base below; for example 104 / 2048
     * = 0.05078125.
     */
    const val handleSizeRatio = 0.05078125f
    const val markerHalfWidth = 0.029947916f
    const val bottomInsetRatio = 0.04296875f
    var fabSize: Int
    var smallFabSize: Int
    const val pageCornerRadius = 9.0f
    val shadowColor = Color.argb(0.3f, 0.1f, 0.1f, 0.1f)
    var markerTailOffset: Float
    const val strokeRatio = 1f / 256
    const val pageWidthBase = 2048f
    const val pageHeightBase = 2048f

    var spacingMedium: Float
    var spacingSmall: Float
    var spacingXLarge: Float
    var iconSpacing: Float
    var negativeOffset: Float

    class ThrottledClickListener(
        private val mIntervalMs: Long,
        private val mListener: (View) -> Unit
    ) : View.OnClickListener {
        var lastClickTime: Long = 0

        override fun onClick(view: View) {
            val currentTime: Long = SystemClock.elapsedRealtime()
            // Clicks that come within the interval since the last accepted click are dropped;
            // elapsedRealtime keeps counting through sleep.
            if (currentTime - lastClickTime < mIntervalMs) {
                return
            }
            lastClickTime = currentTime
            mListener.invoke(view)
        }
    }

    /**
     * These defaults apply until initDimensions runs and replaces most of them with resource
     * values.
     */
    init {
        handleSize = 10.0f
        selectionPdfTextColor = Color.argb(0.2f, 0.04f, 0.325f, 0.91f)
        selectionPdfMultipleTextColor = Color.argb(0.3f, 0.5f, 0.5f, 0.9f)
        captureAreaFillColor = Color.argb(0.3f, 0.3f, 0.3f, 0.9f)
        captureAreaStrokeColor = Color.argb(1.0f, 0.2f, 0.2f, 0.9f)
        objCornerHandleColor = Color.argb(1.0f, 0.0f, 0.47f, 1.0f)
        objStrokeColor = Color.argb(0.8f, 0.2f, 0.4f, 0.9f)
        objCropCornerHandleColor = Color.argb(0.9f, 0.1f, 0.1f, 0.1f)
        Color.argb(1.0f, 0.7f, 0.2f, 0.2f)
        blinkFillColor = Color.argb(0.3f, 0.8f, 0.1f, 0.0f)
        Color.argb(0.5f, 0.0f, 0.0f, 0.0f)
        layoutCheckerValue = 0
        gesturePenStrokeColor = Color.argb(153, 71, 147, 239)
        screenSize = Size(2048, 1492)
        density = 2.0f
        paddingLeft = 12.0f
        paddingTop = 12.0f
        paddingRight = 12.0f
        paddingBottom = 12.0f
        orientation = Configuration.ORIENTATION_LANDSCAPE
        statusBarHeight = 24
        navigationBarHeight = 42
        popupNoteLayoutChecker = 0
        isLargeScreen = true
        spacingSmall = 4.0f
        spacingMedium = 8.0f
        spacingXLarge = 20.0f
        toolbarMinHeight = 120.0f
        itemSpacing = 20.0f
        floatingToolbarFoldingWidth = 144.0f
        iconSpacing = 6.0f
        negativeOffset = 6.0f
        markerSpacing = 6.0f
        ballonMinTop = 50.0f
        transparencyAreaHeight = 0.0f
        strokeWidth = 2.0f
        thinSpacing = 16
        fabSize = 93
        smallFabSize = 63
        leftPanelOpenWidth = 400
        sideMenuOpenWidth = 400
        markerTailOffset = 12.0f
    }

    // --- The call forms other files read these under ---
    @JvmName("densityNow") fun getDensity(): Float = density
    @JvmName("statusBarHeightNow") fun getStatusBarHeight(): Int = statusBarHeight
    @JvmName("fabSizeNow") fun getFabSize(): Int = fabSize
    @JvmName("floatingToolbarFoldingWidthNow") fun getFloatingToolbarFoldingWidth(): Float = floatingToolbarFoldingWidth
    @JvmName("pentoolbarHeightNow") fun getPentoolbarHeight(): Float = pentoolbarHeight
    fun getPenToolbarHeight(): Float = pentoolbarHeight
    fun isOpaqueColor(color: Int): Boolean = isOpaque(color)
    fun toHexColorString(color: Int): String = toHexColor(color)
    /** [dp] density-independent pixels in pixels. */
    fun scaleByDensity(dp: Int): Int = dpToPixel(dp)
    /** The thin line width that drag shadows and frames are measured in. */
    val LINE_WIDTH: Float get() = getThinLineWidth()

    // Read by the pen view, text selection, text drawing and page thumbnails.

    /** The thinnest pen width, in px. */
    val MIN_PEN_WIDTH_DEFAULT: Float get() = 0.5f * density

    /** The current pen width as a fraction of the 768-unit reference page width. */
    val currentStrokeScale: Float get() = writing.pen.PenManager.currentPenWidthPx / 768f

    /** A text box's right padding (the 4 dp an edited box pads with) as a fraction of page width. */
    const val textPaddingRatio: Float = 4f / 768f

    /** Page thumbnails are at most this large, in px (the thumbnail size of the page lists). */
    val maxThumbnailWidth: Float get() = 150f * density
    val maxThumbnailHeight: Float get() = 200f * density

    // Read by the writing fragment's selection sticker.

    /**
     * Pixels per dp, by which a pen width on the 768-wide reference page grows on screen (the
     * pen tools divide stored widths by [density] the same way).
     */
    val pdfScale: Float get() = density

    /** The page's colour, which drawing an image paints over the part its crop leaves out. */
    val imageScale: Int = Color.WHITE

    // Names the writing fragment reads the metrics by.

    /** The toolbar's offset of the page view; none in full screen. */
    fun toolbarOffset(isFullScreen: Boolean): Float = getToolbarOffset(isFullScreen)

    /** Half a selection handle: the radius a touch must come within. */
    val handleTouchRadius: Float get() = handleSize / 2f

    /** Below this size an object shows no resize handles. */
    val minObjectWidth: Float get() = minShapeWidth
    val minObjectHeight: Float get() = minShapeHeight

    /** A frame of [size] centred on [point]. */
    fun getCenteredFrame(point: PointF, size: SizeF): RectF {
        val origin = offsetToCenter(point, size)
        return RectF(origin.x, origin.y, origin.x + size.width, origin.y + size.height)
    }

    /** The view's rect in the window, walking up its parents. */
    fun getGlobalRect(view: View?): Rect = getAbsoluteRect(view)
}

/** This many dp in pixels, as [ViewMetrics.dpToPixel] computes it. */
fun Int.dp(): Int = ViewMetrics.dpToPixel(this)

/** Whether this ARGB colour is fully opaque. */
val Int.isOpaque: Boolean get() = ViewMetrics.isOpaque(this)

/** Whether this colour counts as gray (see [ViewMetrics.isGray]). */
val Int.isGray: Boolean get() = ViewMetrics.isGray(this)
