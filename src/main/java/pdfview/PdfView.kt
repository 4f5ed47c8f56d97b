package pdfview

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.os.HandlerThread
import android.util.AttributeSet
import android.util.SparseArray
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.belvirix.flexcilnote.writingView.WritingFragment
import app.fileitem.FileItem
import app.pagenav.NoteViewControl
import app.pagenav.PageNavigator
import app.pagenav.ScrollControl
import app.settings.ConfigManager
import app.viewmode.ColorFilterMode
import app.viewmode.PageLayoutMode
import app.pdf.decode.DecodeRunTask
import app.pdf.decode.DecodeState
import app.pdf.decode.PdfTaskHandler
import app.pdf.session.CacheRegistry
import app.pdf.session.FileHelper
import app.pdf.session.PdfDocumentSession
import app.pdf.session.SearchTask
import app.document.core.SearchCache
import pdfsearch.SearchListener
import java.lang.ref.WeakReference
import com.belvirix.androidpdfium.util.Size
import errors.ExceptionInfo
import layout.LayoutOptions
import model.result.PdfPageLayoutExtractor
import pdf.gesture.GestureListener
import pdf.gesture.PdfGestureHandler
import pdfviewer.AnimationManager
import rendering.RenderPart
import screen.ScreenCache
import se.PdfLayoutInfo
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Lays out a document's pages (PdfLayoutInfo computes where each page goes for the layout
 * options), renders the visible ones on PdfTaskHandler's thread, and scrolls and zooms them.
 * AnnotationPDFView builds the annotation drawing on top of it.
 */
open class PdfView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RelativeLayout(context, attrs) {

    enum class PageState { NONE, LOADING, LOADED, SHOWN, ERROR }

    /**
     * What the view tells its host: the document opened or failed, the page and layout changed,
     * a tap fell on no object, and the host's state the view asks about while laying out.
     */
    interface Listener {
        fun onPdfLoaded(pdfView: PdfView) {}
        fun onFailure(requestCode: Int, throwable: Throwable?) {}
        fun onLoadFailed() = onFailure(0, null)
        fun onDecodeError(fileKey: String?, attachmentUID: String?) = onFailure(4, null)
        /** The file item [fileKey] opened, its document being [docKey]. */
        fun onDocumentOpened(fileKey: String?, docKey: String) {}
        fun onDocumentClosed(documentKey: String) {}
        fun onDocumentPageSelected(documentKey: String, pageKey: String) {}
        fun onPageChanged(newIndex: Int, oldIndex: Int) {}
        fun onPageScrolled(pageIndex: Int, pageSize: Int) {}
        fun onPageLayoutChanged(type: Int) {}
        fun onLayoutReady() {}
        fun onIdle() {}
        fun onTapEmpty() {}
        fun onScaleAroundPivot(scaleFactor: Float, pivot: PointF) {}
        fun onScrollHandleReleased() {}
        /**
         * The page history bar asks for the page after or before this one in the history. The
         * view answers these itself (HostListener), so hosts need not.
         */
        fun goToNextHistoryPage() {}
        fun goToPrevHistoryPage() {}
        /** The first page bitmap of the document is on screen. */
        fun onDocumentShown(pageCount: Int) {}
        fun onScrollHandleClicked(pdfView: PdfView) {}
        /** The scroll handle shows pages first..last (1-based) of total: the host's page guide (onRangeChanged). */
        fun onPageRangeChanged(first: Int, last: Int, total: Int) = onRangeChanged(first, last, total)
        /** The scroll handle moved the view from one page to another. */
        fun onPageJumped(newPage: Int, oldPage: Int) {}
        fun onRangeChanged(min: Int, max: Int, step: Int) {}
        fun canGoToPage(pageIndex: Int): Boolean = true
        fun getDefaultScale(): Float = 1f
    }

    /** What a page view asks of the editor pane that hosts it: its popup, tools, menus and pages. */
    interface PDFViewListener {
        fun showAlert(title: String?, message: String?)
        fun selectPage(index: Int)
        fun getDefaultRect(): android.graphics.Rect
        fun hasEditingContent(): Boolean
        fun showPopupLoading()
        fun hidePageSliderGuide()
        fun clearCaches()
        fun isPopupNoteHidden(): Boolean
        fun isAudioPlayerVisible(): Boolean
        fun onSelectionRectMasked(selectRect: RectF, maskingKey: String, pageIndex: Int)
        fun onPopupDismissed()
        fun getVisibleTitleBar(): com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteTitleBar?
        fun getLowLatencyView(): com.belvirix.flexcilnote.writingView.writingContent.handwriting.lowlaterncy.LowLatencySurfaceView?
        fun isEditEnded(): Boolean
        fun getVisiblePopupNote(): com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteContainerLayout?
        fun onAddObject(rcGlobal: android.graphics.Rect, onAddedObject: com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView.StickyNoteCreator)
        fun isAudioAreaVisible(): Boolean
        fun onStickerEditCancelled()
        fun onCleared()
        fun onScrollPage(direction: Int): Boolean
        fun postRefresh(delayMillis: Int)

        /** The pane's view changed what it shows: the host redraws it. */
        fun onViewUpdated() = postRefresh(0)
        fun isTextEditing(): Boolean
        fun pauseOtherDocuments()
        fun onButtonLongPress(button: android.widget.ImageButton?, launchPadClearBuffer: app.writing.callbacks.PdfViewLongPressListener)
        fun cancelPendingMessages()
        fun onUriLinkClicked(uriLink: String)
        fun onPdfViewChanged(view: PdfView, enabled: Boolean)
        /** The name the writing fragment calls [onPdfViewChanged] by, after a long-press text selection. */
        fun onPageChanged(view: PdfView, enabled: Boolean) = onPdfViewChanged(view, enabled)
        fun onPostEditAction(isFirst: Boolean, postEditActionInfo: app.reference.ReferenceAction)
    }

    /** Reports taps on the pages. */
    interface Callback

    /** Hears page moves. */
    interface PageListener

    /** Decides whether a long press lands on something the host handles. */
    interface LongpressHitTester

    /** Three-finger zoom scales the host's pane instead of the page. */
    interface ThreeFingerZoomListener {
        fun onThreeFingerZoom(factor: Float, pivot: PointF)
        fun onThreeFingerZoomEnd()
    }

    /** Forwards a tap to the host as onTapEmpty; annotation hits are handled before it. */
    inner class TapCallbacks {
        fun onTap(x: Float, y: Float) {
            val pageIndex = pageIndexAt(x, y)
            if (pageIndex < 0) listener?.onTapEmpty() else onPageTapped(pageIndex, x, y)
        }
    }

    /** A tap at ([x], [y]) (this view's pixels) on page [pageIndex]; AnnotationPDFView acts on it. */
    protected open fun onPageTapped(pageIndex: Int, x: Float, y: Float) {}

    /** A long press at [point] (this view's pixels); AnnotationPDFView selects the place. True when it did. */
    open fun onPageLongPressed(point: PointF): Boolean = false

    /** Sets up a view for the next document: the owner, the layout and whether to redraw at once. */
    class PdfRenderViewBuilder(private val view: PdfView) {
        var fragment: WritingFragment? = null
        /** A host other than the editor fragment (the popup note pane) gives its listener here. */
        var listener: PDFViewListener? = null
        /** Opens the view's current document again with the new layout. */
        var isAutoLoad = false
        var forceRefresh = false
        var renderOptions: Any? = null
        var layoutOptions: LayoutOptions = LayoutOptions()

        fun build() {
            view.owner = fragment
            // The editor hears its own view itself (WritingFragment is a Listener); its
            // PdfPinchListener is the popup note's, and answers the pane host's calls but for the
            // masking check, which the fragment shows over its own view.
            fragment?.let { view.listener = it }
            (listener as? Listener)?.let { view.listener = it }
            view.pdfViewListener = listener ?: fragment?.let { host ->
                object : PDFViewListener by host.PdfPinchListener() {
                    override fun onSelectionRectMasked(selectRect: RectF, maskingKey: String, pageIndex: Int) =
                        host.onSelectionRectMasked(selectRect, maskingKey, pageIndex)
                }
            }
            view.layoutOptions = layoutOptions
            view.pdfLayoutInfo = PdfLayoutInfo(layoutOptions, view.spacing, view.rowGap)
            view.gesture.enabled = true
            if (forceRefresh) view.recycleParts()
            if (isAutoLoad) view.fileItem?.let { view.setFileItem(it) }
        }
    }

    var owner: Fragment? = null

    /** The pane host's listener (the popup note's, else the editor's), handed over by [PdfRenderViewBuilder]. */
    var pdfViewListener: PDFViewListener? = null

    /** The host's listener, with the page-history moves done by this view. */
    private inner class HostListener(val host: Listener) : Listener by host {
        override fun goToNextHistoryPage() {
            pageHistoryHandle?.getNextIndex()?.takeIf { it >= 0 }?.let { jumpTo(it, true) }
        }

        override fun goToPrevHistoryPage() {
            pageHistoryHandle?.getPrevIndex()?.takeIf { it >= 0 }?.let { jumpTo(it, true) }
        }
    }

    var listener: Listener? = null
        set(value) {
            field = value?.let { if (it is HostListener) it else HostListener(it) }
        }
    var layoutOptions: LayoutOptions = LayoutOptions()
    var pdfLayoutInfo: PdfLayoutInfo = PdfLayoutInfo(layoutOptions, 0, 0)
    val layoutInfo: PdfLayoutInfo get() = pdfLayoutInfo
    /** Gaps between pages in a row, and between rows, in pixels; the layout's spacing when it sets one. */
    val spacing: Int get() = layoutOptions.spacing ?: (8 * resources.displayMetrics.density).toInt()
    val rowGap: Int get() = layoutOptions.spacing?.let { it * 2 } ?: (16 * resources.displayMetrics.density).toInt()

    // The page area: the view less the layout's margins. Pages are laid out and scrolled in it.
    private val areaWidth: Int get() = width - layoutOptions.marginStart - layoutOptions.marginEnd
    private val areaHeight: Int get() = height - 2 * layoutOptions.verticalMargin

    var session: PdfDocumentSession? = null
        set(value) {
            field = value
            value?.pageSource = WeakReference(this)
        }
    val pdfDocumentItem: PdfDocumentSession? get() = session
    @JvmName("pdfDocumentItemNow")
    fun getPdfDocumentItem(): PdfDocumentSession? = session
    fun getDocumentSession(): PdfDocumentSession? = session

    var curDocumentKey: String? = null
    @JvmName("curDocumentKeyNow")
    fun getCurDocumentKey(): String? = curDocumentKey
    fun isCurDocumentKey(key: String?): Boolean = key != null && key == curDocumentKey

    var decodeState: DecodeState? = null
    var loadState = PageState.NONE
    var state = PageState.NONE
    /** Page to show when the document has opened; null keeps the document's last page. */
    var initialPage: Int? = null

    var fileItem: FileItem? = null
        private set
    val curFileItemKey: String? get() = fileItem?.key
    @JvmName("curFileItemKeyNow")
    fun getCurFileItemKey(): String? = curFileItemKey
    fun getWeakedRefDocumentItem(): WeakReference<PdfDocumentSession>? = session?.let { WeakReference(it) }

    /** Whether the app bars are hidden around the view. */
    class DisplayState {
        var isFullScreen: Boolean? = false
    }
    val displayState = DisplayState()

    enum class CaptureMode { NONE, AREA, PAGE }
    var captureMode = CaptureMode.NONE
    fun getCurCaptureMode(): CaptureMode = captureMode

    /** The viewer's colour filter (normal, sepia, night, inverted grey). */
    fun getPDFColorFilterMode(): ColorFilterMode {
        val value = ConfigManager.viewerSettings.getPdfColorFilterMode()
        return ColorFilterMode.values().firstOrNull { it.value == value } ?: ColorFilterMode.NORMAL
    }

    var isRotating = false
    var isPageRotating = false
    var dragging = false
    var isDragging2 = false
    val isScrolling: Boolean get() = scrolling
    var isDestroyed = false
        private set
    var audioPlaying = false
    fun setAudioPlayingMode(playing: Boolean) {
        audioPlaying = playing
        invalidate()
    }

    /** On a resize the page on screen stays put when set, otherwise the offsets are kept. */
    var fixOffsetOnSizing = true
    @JvmName("assignFixOffsetOnSizing")
    fun setFixOffsetOnSizing(fix: Boolean) {
        fixOffsetOnSizing = fix
    }

    fun setScrollThreadHold(threshold: Float) {
        gesture.scrollThreshold = threshold
    }

    /** While the pane animates its size, pages are not re-rendered. */
    var layoutAnimating = false
    fun setIsLayoutAnimating(animating: Boolean) {
        layoutAnimating = animating
        if (!animating) refreshView()
    }

    fun invalidateContent() = refreshView()
    fun invalidateContent(reason: String) = refreshView()
    fun updatePageViews(reason: String) = refresh(reason)
    fun scheduleRedraw(type: Any?, all: Boolean) = invalidate()
    fun loadPageImageOnce(pageIndex: Int) = refreshPages()

    /** Renders the page on screen again (after its content changed). */
    fun makeScreenCache(pageIndex: Int, full: Boolean, thumbnail: Boolean, reason: String) {
        parts[pageIndex]?.let { it.bitmap?.recycle(); parts.remove(pageIndex) }
        invalidate()
    }

    /** Rendered parts handed over from other threads; drained into the view's parts when drawing. */
    inner class PartCache {
        val lock = Any()
        val parts = java.util.ArrayDeque<RenderPart>()
        /** Keeps at most a screen's worth of waiting parts. */
        fun makeRoom() {
            while (parts.size >= 16) parts.poll()?.bitmap?.recycle()
        }
    }
    val partCache = PartCache()

    fun onError(e: ExceptionInfo) = onPageError(e)

    @get:JvmName("zoomValueOf")
    var zoom = 1f
        // Shape snapping and stroke outlines elsewhere read the zoom of the page view in use.
        set(value) {
            field = value
            androidx.appcompat.app.u_2.b = value
        }
    fun getZoom(): Float = zoom
    val minZoom = 1f
    val midZoom = 1.75f
    val maxZoom = 5f
    @get:JvmName("currentXOffsetValue")
    var currentXOffset = 0f
    @get:JvmName("currentYOffsetValue")
    var currentYOffset = 0f
    fun getCurrentXOffset(): Float = currentXOffset
    fun getCurrentYOffset(): Float = currentYOffset
    var currentPage = 0
    @JvmName("currentPageNow")
    fun getCurrentPage(): Int = currentPage
    fun getPageKey(pageIndex: Int): String? = session?.getPageKey(pageIndex)

    /** Pages at least partly on screen, in order. */
    val displayPageIndexes = ArrayList<Int>()
    fun getDisplayPageIndexes(): List<Int> = displayPageIndexes

    private val taskThread = HandlerThread("PdfView render").apply { start() }
    val pdfTaskHandler = PdfTaskHandler(taskThread.looper, this)
    val isBusy: Boolean get() = pdfTaskHandler.busy
    private var revision = 0
    private val parts = SparseArray<RenderPart>()
    private var screenCache: ScreenCache? = null
    private val pendingTasks = ArrayList<Runnable>()
    private val pagePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val pageBgPaint = Paint().apply { color = android.graphics.Color.WHITE }

    init {
        setWillNotDraw(false)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        pdfTaskHandler.attached = true
    }

    override fun onDetachedFromWindow() {
        pdfTaskHandler.attached = false
        super.onDetachedFromWindow()
    }

    // ---- loading ----

    /** Opens [fileItem]'s document again from disk, as [setFileItem] does. */
    fun reloadDocument(fileItem: FileItem) = setFileItem(fileItem)

    /** Opens the file item's document: its session now, its PDF attachments on a worker thread. */
    open fun setFileItem(fileItem: FileItem) {
        val key = fileItem.getDocumentKey() ?: return
        val info = fileItem.document ?: return
        decodeState?.cancelled = true
        this.fileItem = fileItem
        curDocumentKey = key
        session = CacheRegistry.openDocument(key) ?: PdfDocumentSession(fileItem)
        loadState = PageState.LOADING
        recycleParts()
        val decode = DecodeState(info, this)
        decodeState = decode
        Thread { DecodeRunTask(decode).run() }.start()
        listener?.onDocumentOpened(fileItem.key, key)
    }

    /** The attachments with these keys are open: lays the pages out and shows the first one. */
    fun loadKeys(keys: List<String>) {
        loadState = PageState.LOADED
        state = PageState.LOADED
        layoutDocument()
        val count = session?.getPageCount() ?: 0
        // Without an asked-for page the document opens where it was left (its current page).
        val lastPage = session?.document?.currentPage?.let { session?.indexOfPageKey(it) }?.takeIf { it >= 0 }
        jumpTo(min(initialPage ?: lastPage ?: 0, max(0, count - 1)), false)
        initialPage = null
        updateLoadState()
        listener?.onPdfLoaded(this)
        listener?.onLayoutReady()
    }

    open fun updateLoadState() {
        invalidate()
    }

    /** Reads the page list again and redraws, keeping pageIndex (or the current page) on screen. */
    fun reloadDocument(pageIndex: Int?) {
        session?.reload()
        layoutDocument()
        jumpTo(pageIndex ?: currentPage, false)
    }

    private fun layoutDocument() {
        val s = session ?: return
        if (width == 0 || height == 0) return
        val sizes = ArrayList<Size>()
        for (i in 0 until s.getPageCount()) {
            val size = s.getPageSize(i)
            sizes.add(Size(size.width, size.height))
        }
        // A page size set in the layout options replaces the page area's.
        val layoutWidth = layoutOptions.pageWidth.takeIf { it > 0 } ?: areaWidth
        val layoutHeight = layoutOptions.pageHeight.takeIf { it > 0 } ?: areaHeight
        pdfLayoutInfo.calculateViewSize(Size(layoutWidth.toFloat(), layoutHeight.toFloat()), sizes)
        laidOutWidth = width
        laidOutHeight = height
        recycleParts()
    }

    // View size the pages were last laid out for; a resize since then leaves a layout pending.
    private var laidOutWidth = 0
    private var laidOutHeight = 0

    /** True when the view's size changed since the pages were last laid out. */
    fun isLayoutPending(): Boolean =
        loadState == PageState.LOADED && (width != laidOutWidth || height != laidOutHeight)

    /** Lays the pages out for the current size, keeping the page or the offsets as [fixOffsetOnSizing] says. */
    fun performPendingLayout() {
        val page = currentPage
        layoutDocument()
        if (fixOffsetOnSizing) jumpTo(page, false) else moveTo(currentXOffset, currentYOffset, true)
    }

    /** The page history handle: told which page the view went back to. */
    val pageController: PageNavigator? get() = pageHistoryHandle

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (loadState == PageState.LOADED) {
            val page = currentPage
            layoutDocument()
            if (fixOffsetOnSizing) jumpTo(page, false) else moveTo(currentXOffset, currentYOffset, true)
        }
    }

    fun isDisplayReady(): Boolean = loadState == PageState.LOADED && width > 0

    // ---- geometry ----

    fun getPageCount(): Int = session?.getPageCount() ?: 0
    @JvmName("pageCountsNow")
    fun getPageCounts(): Int = getPageCount()
    val pageCounts: Int get() = getPageCount()

    fun getPageSize(pageIndex: Int): Size = pdfLayoutInfo.getPageViewSize(pageIndex)

    /** Start of the page along the scroll axis, in content pixels at this zoom. */
    fun getPageOffset(pageIndex: Int): Float = pdfLayoutInfo.getPageOffset(pageIndex, zoom)

    /** Where the page is on screen. */
    fun getPageRect(pageIndex: Int): RectF {
        val pos = pdfLayoutInfo.getScaledPagePosition(pageIndex, zoom)
        val size = pdfLayoutInfo.getPageViewSize(pageIndex)
        val left = pos.x + currentXOffset + layoutOptions.marginStart
        val top = pos.y + currentYOffset + layoutOptions.verticalMargin
        return RectF(left, top, left + size.width * zoom, top + size.height * zoom)
    }

    private fun contentLength(): Float = pdfLayoutInfo.contentLength * zoom

    // Scrolling facts under the names the editor's page turning reads them by.
    /** The layout settings; isHorizontal tells the scroll axis. */
    val scrollSettings: layout.LayoutOptions get() = layoutOptions

    /** The whole document's length along the scroll axis at the current zoom. */
    val zoomedDocLen: Float get() = contentLength()

    /** The furthest the content scrolls: document length at the zoom less the view's height. */
    fun getMaxScrollOffset(pageIndex: Int, zoom: Float): Float =
        pdfLayoutInfo.contentLength * zoom - areaHeight

    val moveNextPageIndex: Int
        @JvmName("moveNextPageIndexOf") get() = getMoveNextPageIndex()

    val movePrevPageIndex: Int
        @JvmName("movePrevPageIndexOf") get() = getMovePrevPageIndex()

    val currentSelectedPage: Int
        @JvmName("currentSelectedPageOf") get() = getCurrentSelectedPage()

    /** While a scroll or page animation runs, the shown page is still changing. */
    val isPageSwitching: Boolean get() = animationManager.isRunning

    // ---- moving ----

    val layoutConfig: LayoutOptions get() = layoutOptions
    val layoutZoom: Float get() = zoom
    val zoomValue: Float get() = zoom
    var threeFingerZoomValue = 1f
    var threeFingerZoomListener: ThreeFingerZoomListener? = null
    var threeFingerZoomEnabled = false
    var zoomBlocked = false
    var swipeEnabled = true
    var doubleTapEnabled = true
    var pageChangeLocked = false
    var handlesDisabled = false
    /** The view shows a popup note: its scroll handle is the small one. */
    var isNoteMode = false
    val offsetX: Float get() = currentXOffset
    val offsetY: Float get() = currentYOffset
    val focusedPage: Int get() = currentPage
    @get:JvmName("curPageViewModeValue")
    val curPageViewMode: PageLayoutMode get() = layoutOptions.pageLayoutMode
    fun getCurPageViewMode(): PageLayoutMode = curPageViewMode
    val callbacks = TapCallbacks()
    private var scaling = false
    private var scrolling = false

    val animationManager = AnimationManager(this)
    val scrollAnimator: AnimationManager get() = animationManager
    val gesture = PdfGestureHandler(this, animationManager)
    fun getDragPinchGestureListener(): GestureListener = gesture

    var scrollHandle: ScrollControl? = null
        private set
    var pageHistoryHandle: PageNavigator? = null
        private set
    var pageNumInfoHandle: NoteViewControl? = null

    fun setScrollHandle(handle: ScrollControl?) {
        scrollHandle = handle
        handle?.setupLayout(this)
    }

    @JvmName("pageHistoryHandleNow")
    fun getPageHistoryHandle(): PageNavigator? = pageHistoryHandle

    fun setPageHistoryHandle(handle: PageNavigator?) {
        pageHistoryHandle = handle
        handle?.setupLayout(this)
    }

    fun areHandlesDisabled(): Boolean = handlesDisabled
    fun isHandleSuppressed(): Boolean = handlesDisabled || getPageCount() <= 1
    fun isZoomBlocked(): Boolean = zoomBlocked
    fun isThreeFingerZoomEnabled(): Boolean = threeFingerZoomEnabled && threeFingerZoomListener != null
    fun isPageChangeLocked(): Boolean = pageChangeLocked
    fun isLocked(): Boolean = pageChangeLocked || loadState != PageState.LOADED
    fun isZooming(): Boolean = zoom != minZoom
    fun isScaling(): Boolean = scaling
    fun getCurrentSelectedPage(): Int = currentPage

    fun getPageOffset(pageIndex: Int, zoom: Float): Float = pdfLayoutInfo.getPageOffset(pageIndex, zoom)

    /** Length of the page along the scroll axis. */
    fun getPageLength(pageIndex: Int, zoom: Float): Float {
        val size = pdfLayoutInfo.getPageViewSize(pageIndex)
        return (if (layoutOptions.isHorizontal) size.width else size.height) * zoom
    }

    fun getPageWidth(pageIndex: Int, zoom: Float): Float = pdfLayoutInfo.getPageViewSize(pageIndex).width * zoom
    fun getPageHeight(pageIndex: Int, zoom: Float): Float = pdfLayoutInfo.getPageViewSize(pageIndex).height * zoom
    fun getScaledPageHeight(pageIndex: Int, zoom: Float): Float = getPageHeight(pageIndex, zoom)
    fun getPageAtOffset(x: Float, y: Float): Int = pdfLayoutInfo.findPageIndex(x, y, zoom)
    /** Pages one move goes forward or back: the pages of the row the page is in. */
    fun getPageStep(pageIndex: Int): Int = pdfLayoutInfo.getPagesPerRow(pageIndex)
    fun getSnapOffset(pageIndex: Int, zoom: Float): Float = pdfLayoutInfo.getPageOffset(pageIndex, zoom)
    fun getSnapZoom(pageIndex: Int): Float = zoom
    /** Whether [snapToCurrentPage] would move the pages: the current page is not lined up as it lines it up. */
    fun needsSnap(): Boolean = snapOffset() != (if (layoutOptions.isHorizontal) currentXOffset else currentYOffset)

    /** Where a page move lands: the next or previous row of pages. */
    fun getMoveNextPageIndex(): Int = min(getPageCount() - 1, currentPage + getPageStep(currentPage)).coerceAtLeast(0)
    fun getMovePrevPageIndex(): Int = max(0, currentPage - getPageStep(max(0, currentPage - 1)))
    fun scrollToPageIndex(pageIndex: Int, animated: Boolean) = jumpTo(pageIndex, animated)
    fun scrollToPage(pageIndex: Int, animated: Boolean) = jumpTo(pageIndex, animated)

    /** First and second page of the row on screen (the same page outside two-page layouts). */
    fun getFirstPageIndex(): Int = pdfLayoutInfo.getRowStartIndex(currentPage).coerceAtLeast(0)
    fun getSecondPageIndex(): Int =
        if (curPageViewMode == PageLayoutMode.ONE_PAGE) getFirstPageIndex()
        else min(getPageCount() - 1, getFirstPageIndex() + 1).coerceAtLeast(0)

    /** The page that tools act on; in two-page layouts preferSecond picks the right-hand page. */
    fun getCurrentPageIndex(preferSecond: Boolean): Int = if (preferSecond) getSecondPageIndex() else getFirstPageIndex()

    fun getDisplayPageKey(first: Boolean): String? = session?.getPageKey(if (first) getFirstPageIndex() else getSecondPageIndex())
    fun getCurPageKey(): String? = session?.getPageKey(currentPage)
    fun getCurrentPageId(): String? = getCurPageKey()

    /** Key of the page [getCurrentPageIndex] picks. */
    fun getCurrentPageId(preferSecond: Boolean): String? = session?.getPageKey(getCurrentPageIndex(preferSecond))

    /** A page chosen in the page list keeps the selection even while another page is on top. */
    var forceSelectionPageIndex = -1
    @JvmName("assignForceSelectionPageIndex")
    fun setForceSelectionPageIndex(pageIndex: Int) {
        forceSelectionPageIndex = pageIndex
    }

    /** Start of the page from the top of the document, at the zoom. */
    fun getPageYOffset(pageIndex: Int, zoom: Float): Float = pdfLayoutInfo.getScaledPagePosition(pageIndex, zoom).y

    /** Length of the whole document at the current zoom. */
    @JvmName("zoomedDocLenNow")
    fun getZoomedDocLen(): Float = contentLength()

    @JvmName("animationManagerNow")
    fun getAnimationManager(): AnimationManager = animationManager

    /** In paged layouts scrolling by a screen stops at the page end. */
    inner class ScrollConfig {
        val limitToCurrentPage: Boolean get() = !layoutOptions.continuous
    }
    val scrollConfig = ScrollConfig()

    /** How many pages are on screen when the page is at the start of it. */
    fun getVisiblePageCount(pageIndex: Int): Int {
        val viewLength = if (layoutOptions.isHorizontal) areaWidth else areaHeight
        val center = getPageOffset(pageIndex, zoom) + viewLength / 2f
        return max(1, pdfLayoutInfo.getVisiblePageCount(center, zoom) - pageIndex + 1)
    }

    /** Shows the page at the start of the screen. */
    fun jumpTo(pageIndex: Int, animated: Boolean) {
        if (getPageCount() == 0) return
        val page = pageIndex.coerceIn(0, getPageCount() - 1)
        val target = -getSnapOffset(page, zoom)
        if (layoutOptions.isHorizontal) {
            if (animated) animationManager.startXAnimation(currentXOffset, target, null) else moveTo(target, currentYOffset, true)
        } else {
            if (animated) animationManager.startYAnimation(currentYOffset, target, null) else moveTo(currentXOffset, target, true)
        }
    }

    open fun moveToPage(pageIndex: Int, animated: Boolean) = jumpTo(pageIndex, animated)
    open fun goToPage(pageIndex: Int, animated: Boolean) = jumpTo(pageIndex, animated)

    /**
     * Lines the current page (its row) up where it needs it: one no longer than the view goes to its
     * start; a longer one stays where the drag left it while it covers the view, else its edge that
     * shows goes to the view's.
     */
    fun snapToCurrentPage() = if (layoutOptions.isHorizontal) animationManager.startXAnimation(currentXOffset, snapOffset(), null)
        else animationManager.startYAnimation(currentYOffset, snapOffset(), null)

    private fun snapOffset(): Float {
        val horizontal = layoutOptions.isHorizontal
        val start = -getSnapOffset(currentPage, zoom)
        val end = start + (if (horizontal) areaWidth else areaHeight) - pdfLayoutInfo.getPageEndOffset(zoom, currentPage, horizontal)
        return (if (horizontal) currentXOffset else currentYOffset).coerceIn(min(start, end), start)
    }

    /** Lines the current page up as [snapToCurrentPage] does, at once (the scroll handle's lift). */
    fun alignToPage() = if (layoutOptions.isHorizontal) moveTo(snapOffset(), currentYOffset) else moveTo(currentXOffset, snapOffset())

    /** Moves the content to the offsets, kept inside the document, and updates the page on screen. */
    fun moveTo(x: Float, y: Float, moveHandle: Boolean = true) {
        val horizontal = layoutOptions.isHorizontal
        val length = contentLength()
        currentXOffset = if (horizontal) x.coerceIn(min(0f, areaWidth - length), 0f) else centerCross(x, areaWidth)
        currentYOffset = if (!horizontal) y.coerceIn(min(0f, areaHeight - length), 0f) else centerCross(y, areaHeight)
        updateDisplayedPages()
        if (moveHandle) scrollHandle?.setScroll(getScrollProgress())
        invalidate()
    }

    fun moveTo(x: Float, y: Float) = moveTo(x, y, true)

    /**
     * The offset across the scroll axis kept inside the content there: the fit size, and the page's
     * laid-out span, which may start before it (a lone page fit to the width lies centred on the view).
     */
    fun centerCross(offset: Float, viewLength: Int): Float {
        val horizontal = layoutOptions.isHorizontal
        val pos = pdfLayoutInfo.getScaledPagePosition(currentPage, zoom).let { if (horizontal) it.y else it.x }
        val start = min(0f, pos)
        val cross = max((if (horizontal) pdfLayoutInfo.getFitHeight() else pdfLayoutInfo.getFitWidth()) * zoom, pos + pdfLayoutInfo.getRowCrossLength(zoom, currentPage, horizontal)) - start
        return if (cross <= viewLength) (viewLength - cross) / 2f - start else offset.coerceIn(viewLength - cross - start, -start)
    }

    fun moveBy(dx: Float, dy: Float) = moveTo(currentXOffset + dx, currentYOffset + dy, true)

    /** Where the screen is along the document, 0 at the start and 1 at the end. */
    fun getScrollProgress(): Float {
        val range = contentLength() - (if (layoutOptions.isHorizontal) areaWidth else areaHeight)
        if (range <= 0f) return 0f
        val offset = if (layoutOptions.isHorizontal) currentXOffset else currentYOffset
        return (-offset / range).coerceIn(0f, 1f)
    }

    /** Moves to a point of the document given as 0..1 (the scroll handle). */
    fun setScrollProgress(progress: Float) {
        val range = contentLength() - (if (layoutOptions.isHorizontal) areaWidth else areaHeight)
        val offset = -range.coerceAtLeast(0f) * progress.coerceIn(0f, 1f)
        if (layoutOptions.isHorizontal) moveTo(offset, currentYOffset, false) else moveTo(currentXOffset, offset, false)
    }

    /** After the scroll handle is let go: snaps in paged layouts and redraws the pages. */
    fun settlePosition() {
        if (!layoutOptions.continuous) snapToCurrentPage()
        refreshPages()
    }

    fun onHandleDragged() {
        animationManager.stopAll()
    }

    /** Zooms around a point on screen. */
    fun zoomCenteredTo(newZoom: Float, pivot: PointF) {
        val clamped = newZoom.coerceIn(min(1f, minZoom), maxZoom)
        val ratio = clamped / zoom
        zoom = clamped
        moveTo(pivot.x - (pivot.x - currentXOffset) * ratio, pivot.y - (pivot.y - currentYOffset) * ratio, true)
    }

    fun zoomWithAnimation(centerX: Float, centerY: Float, newZoom: Float) {
        animationManager.startZoomAnimation(centerX, centerY, zoom, newZoom)
    }

    fun resetZoomWithAnimation() = zoomWithAnimation(width / 2f, height / 2f, minZoom)

    fun startZooming() {
        scaling = true
    }

    fun endZooming() {
        scaling = false
    }

    /** What the view shows now, as a bitmap (the loading overlay shows it); null before layout. */
    fun getCaptureBitmap(): android.graphics.Bitmap? {
        if (width <= 0 || height <= 0) return null
        val bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
        draw(android.graphics.Canvas(bitmap))
        return bitmap
    }

    /** Bitmaps of the old zoom are dropped so the pages render sharp at the new one. */
    fun onZoomChanged() {
        recycleParts()
    }

    fun beginScroll() {
        scrolling = true
    }

    fun onScrolled() {
        listener?.onPageScrolled(currentPage, getPageCount())
    }

    fun finishScroll() {
        scrolling = false
        listener?.onIdle()
    }

    /** A fling that ends past the document's start or end snaps back into it. */
    fun handleFling(scaleBounds: PointF, offset: PointF) {
        if (isOverScroll(offset)) moveTo(currentXOffset, currentYOffset, true)
    }

    /** Whether moving by offset would go past the document's start or end. */
    fun isOverScroll(offset: PointF): Boolean {
        val horizontal = layoutOptions.isHorizontal
        val pos = if (horizontal) currentXOffset + offset.x else currentYOffset + offset.y
        val viewLength = if (horizontal) areaWidth else areaHeight
        return pos > 0f || pos < min(0f, viewLength - contentLength())
    }

    fun isAtEdge(offset: PointF): Boolean {
        val horizontal = layoutOptions.isHorizontal
        val pos = if (horizontal) currentXOffset else currentYOffset
        val viewLength = if (horizontal) areaWidth else areaHeight
        val d = if (horizontal) offset.x else offset.y
        return (d > 0 && pos >= 0f) || (d < 0 && pos <= min(0f, viewLength - contentLength()))
    }

    /** Keeps the offsets inside the document after a gesture moved them. */
    fun checkBounds(proposed: PointF, min: PointF, max: PointF) {
        moveTo(currentXOffset, currentYOffset, true)
    }

    private fun pageIndexAt(x: Float, y: Float): Int = displayPageIndexes.firstOrNull { getPageRect(it).contains(x, y) } ?: -1

    private fun updateDisplayedPages() {
        displayPageIndexes.clear()
        for (i in 0 until getPageCount()) {
            val r = getPageRect(i)
            if (r.right > 0 && r.left < width && r.bottom > 0 && r.top < height) displayPageIndexes.add(i)
        }
        val page = if (getPageCount() == 0) 0 else pdfLayoutInfo.findPageIndex(currentXOffset, currentYOffset, zoom)
        if (page != currentPage) {
            val old = currentPage
            currentPage = page
            pageHistoryHandle?.setCurrentPage(page)
            listener?.onPageChanged(page, old)
        }
    }

    override fun computeScroll() {
        super.computeScroll()
        animationManager.computeFling()
        if (animationManager.flinging) postInvalidateOnAnimation()
    }

    // ---- rendering ----

    private fun recycleParts() {
        revision++
        for (i in 0 until parts.size()) parts.valueAt(i).bitmap?.recycle()
        parts.clear()
        pdfTaskHandler.removeMessages(1)
        invalidate()
    }

    /** Asks the render thread for each page on screen that has no current bitmap. */
    private fun requestVisibleRenders() {
        if (layoutAnimating) return
        for (page in displayPageIndexes) {
            if (parts[page]?.revision == revision || pdfTaskHandler.isRendering(page)) continue
            val size = pdfLayoutInfo.getPageViewSize(page)
            // Pages are rendered at screen resolution, capped so a deep zoom does not exhaust memory.
            val scale = min(zoom, 2.5f)
            pdfTaskHandler.sendMessage(pdfTaskHandler.obtainMessage(1,
                pdfTaskHandler.RenderingTask(size.width * scale, size.height * scale, RectF(0f, 0f, 1f, 1f), page, revision, true)))
        }
    }

    fun onBitmapRendered(part: RenderPart) {
        if (part.revision != revision) {
            part.bitmap?.recycle()
            return
        }
        parts[part.pageIndex]?.bitmap?.recycle()
        parts.put(part.pageIndex, part)
        if (state == PageState.LOADED) {
            state = PageState.SHOWN
            listener?.onDocumentShown(getPageCount())
        }
        invalidate()
    }

    /** Thumb parts arrive on the render thread; they are handed to the UI thread like full ones. */
    fun addRenderPart(part: RenderPart) {
        post { onBitmapRendered(part) }
    }

    fun onScreenCacheRendered(task: PdfTaskHandler.RenderScreenCacheTask, cache: ScreenCache) {
        screenCache?.recycle()
        screenCache = cache
        invalidate()
    }

    fun onPageError(e: ExceptionInfo) {
        android.util.Log.e("PDFView", "page ${e.pageIndex} render error", e)
    }

    /** Text layout of a page is ready (used for text selection and search highlights). */
    open fun onAnalysisResult(result: PdfPageLayoutExtractor.Result) {
        invalidate()
    }

    /** Renders a page thumbnail; the callback runs on the render thread. */
    fun renderThumbnail(pageIndex: Int, callback: PdfTaskHandler.RenderCallback) {
        pdfTaskHandler.sendMessage(pdfTaskHandler.obtainMessage(7, pdfTaskHandler.RenderingThumbForViewTask(pageIndex, callback)))
    }

    /** The search running in this view, if any. */
    var currentSearchTask: SearchTask? = null

    /**
     * Searches the document for text, page by page in the order of pageList (every page when it
     * is empty); the listener hears each page's hits. A running search is cancelled first.
     */
    fun performSearch(text: String, listener: SearchListener?, pageList: List<*>) {
        currentSearchTask?.callback?.onCancel()
        val count = getPageCount()
        if (count == 0) return
        SearchCache.currentDocument = session
        val pages = pageList.filterIsInstance<Int>().ifEmpty { (0 until count).toList() }
        val task = SearchTask(count - 1, text, listener, WeakReference(pdfTaskHandler))
        task.pageIndices = pages.toMutableList()
        task.running = true
        currentSearchTask = task
        pdfTaskHandler.queueSearch(pages.first(), text, listener, task.callback)
    }

    /** Work that waited for the render thread to be idle. */
    fun runPendingTasks() {
        val tasks = ArrayList(pendingTasks)
        pendingTasks.clear()
        tasks.forEach { it.run() }
    }

    fun refreshView() {
        recycleParts()
    }

    fun refresh() = refreshView()

    /** Redraws the pages now on screen at the current zoom. */
    fun refreshPages() {
        updateDisplayedPages()
        invalidate()
    }

    /** The reason is for logs only. */
    fun refresh(reason: String) {
        android.util.Log.d("PDFView", "refresh: $reason")
        refreshPages()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (loadState != PageState.LOADED) return
        synchronized(partCache.lock) {
            while (true) {
                val part = partCache.parts.poll() ?: break
                onBitmapRendered(part)
            }
        }
        pagePaint.colorFilter = colorFilterFor(getPDFColorFilterMode())
        for (page in displayPageIndexes) {
            val rect = getPageRect(page)
            canvas.drawRect(rect, pageBgPaint)
            parts[page]?.bitmap?.takeIf { !it.isRecycled }?.let { canvas.drawBitmap(it, null, rect, pagePaint) }
            drawPageContent(canvas, page, rect)
        }
        requestVisibleRenders()
    }

    private fun colorFilterFor(mode: ColorFilterMode): ColorMatrixColorFilter? {
        val m = when (mode) {
            ColorFilterMode.NORMAL -> return null
            ColorFilterMode.SEPIA -> floatArrayOf(
                0.393f, 0.769f, 0.189f, 0f, 0f,
                0.349f, 0.686f, 0.168f, 0f, 0f,
                0.272f, 0.534f, 0.131f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f)
            ColorFilterMode.NIGHT -> floatArrayOf(
                -1f, 0f, 0f, 0f, 255f,
                0f, -1f, 0f, 0f, 255f,
                0f, 0f, -1f, 0f, 255f,
                0f, 0f, 0f, 1f, 0f)
            // Inverted grey: the page's luminance, inverted.
            ColorFilterMode.INVERTGRAYSCALE -> floatArrayOf(
                -0.299f, -0.587f, -0.114f, 0f, 255f,
                -0.299f, -0.587f, -0.114f, 0f, 255f,
                -0.299f, -0.587f, -0.114f, 0f, 255f,
                0f, 0f, 0f, 1f, 0f)
        }
        return ColorMatrixColorFilter(ColorMatrix(m))
    }

    /** Draws what lies on the page over its PDF content; AnnotationPDFView draws annotations here. */
    protected open fun drawPageContent(canvas: Canvas, pageIndex: Int, pageRect: RectF) {}

    // ---- touch ----

    // Touches that reach the view itself (no drawing surface above it) drive the same gesture
    // handler the editor's gesture view drives.
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = gesture.onDown(e)
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean =
            gesture.computeOffset(dx, dy, PointF(e2.x, e2.y), PointF(e2.x, e2.y))
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean =
            gesture.canScroll(vx, vy, e1?.let { PointF(it.x, it.y) }, PointF(e2.x, e2.y))
        override fun onDoubleTap(e: MotionEvent): Boolean = gesture.onDoubleTap(e)
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean = gesture.handleTouch(e, true)
    })

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean = gesture.onAxisMove(2, detector.scaleFactor)
        override fun onScale(detector: ScaleGestureDetector): Boolean =
            gesture.canZoom(detector.scaleFactor, detector.focusX, detector.focusY, 2)
        override fun onScaleEnd(detector: ScaleGestureDetector) = gesture.setAxisValue(2, detector.scaleFactor)
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!gesture.enabled) return false
        scaleDetector.onTouchEvent(event)
        if (!scaleDetector.isInProgress) gestureDetector.onTouchEvent(event)
        gesture.isTap(event)
        return true
    }

    /** Back to the unzoomed start of the document, dropping rendered pages. */
    fun reset() {
        animationManager.stopAll()
        zoom = minZoom
        currentXOffset = 0f
        currentYOffset = 0f
        recycleParts()
        refreshPages()
    }

    fun resetPdfState() = reset()

    /**
     * After the view's room changed (the toolbar opened, the popup note moved): the pages rendered
     * for the old size are dropped and drawn again. Closing the document is [recycle].
     */
    fun release() = refreshView()

    // Layout options, page pairs and scrolling by the editor (WritingFragment) and its popup note.

    /**
     * Sets the margins, page gap and page size (pixels; see [LayoutOptions]) and lays the pages
     * out again, keeping [pageIndex] (or the current page) on screen.
     */
    fun applyLayoutOptions(marginStart: Int, marginEnd: Int, spacing: Int?, pageHeight: Int, pageWidth: Int, pageIndex: Int?) {
        val o = layoutOptions
        if (o.marginStart == marginStart && o.marginEnd == marginEnd && o.spacing == spacing &&
            o.pageHeight == pageHeight && o.pageWidth == pageWidth) {
            // Nothing to lay out again: only the page is brought on screen when it is not.
            if (pageIndex != null && pageIndex !in displayPageIndexes) jumpTo(pageIndex, false)
            return
        }
        layoutOptions.marginStart = marginStart
        layoutOptions.marginEnd = marginEnd
        layoutOptions.spacing = spacing
        layoutOptions.pageHeight = pageHeight
        layoutOptions.pageWidth = pageWidth
        relayout(pageIndex)
    }

    /** The popup note's form of [applyLayoutOptions]: page mode and fit as well, one margin a side. */
    fun applyPdfLayoutOption(layoutMode: PageLayoutMode, pageSpacing: Int?, fitMode: layout.FitMode,
                             horizontalMargin: Int, verticalMargin: Int, pageIndex: Int?) {
        layoutOptions.layoutMode = layoutMode
        layoutOptions.spacing = pageSpacing
        layoutOptions.fitMode = fitMode
        layoutOptions.horizontalMargin = horizontalMargin
        layoutOptions.verticalMargin = verticalMargin
        relayout(pageIndex)
    }

    // The gaps are fixed when the layout info is made, so a new one is made for the new options.
    private fun relayout(pageIndex: Int?) {
        pdfLayoutInfo = PdfLayoutInfo(layoutOptions, spacing, rowGap)
        if (loadState != PageState.LOADED) return
        val page = pageIndex ?: currentPage
        layoutDocument()
        jumpTo(page, false)
    }

    /** Two pages are shown side by side but turned one at a time (the viewer's one-page flip). */
    val applyOnePageFlipInTwoPage: Boolean
        get() = curPageViewMode == PageLayoutMode.TWO_PAGE && ConfigManager.viewerSettings.isOnePageFlipping()

    /** The left and right page of the pair on screen. */
    val leftPage: Int get() = getFirstPageIndex()
    val rightPage: Int get() = getSecondPageIndex()

    /** Of a pair of pages, the one the view is on (the left one unless the right one is current). */
    fun toIndex(leftPage: Int, rightPage: Int): Int = if (currentPage == rightPage) rightPage else leftPage

    /**
     * Scrolls the content up by [dy] pixels (down when negative), as far as the document goes.
     * Gives whether it moved, and what it could not scroll of dy, negated (0 when it scrolled all
     * of it): the editor shifts itself by that much to keep the text being typed in view.
     */
    fun scrollByY(dy: Int): Pair<Boolean, Int> {
        val before = currentYOffset
        moveTo(currentXOffset, currentYOffset - dy, true)
        val moved = before - currentYOffset
        return Pair(moved != 0f, (moved - dy).roundToInt())
    }

    /** [scrollByY] across: scrolls the content left by [dx] pixels. */
    fun scrollByX(dx: Int): Pair<Boolean, Int> {
        val before = currentXOffset
        moveTo(currentXOffset - dx, currentYOffset, true)
        val moved = before - currentXOffset
        return Pair(moved != 0f, (moved - dx).roundToInt())
    }

    /** Redraws the pages after the content was moved. */
    fun invalidateView() = refreshPages()

    /** Closes the document and stops the render thread. */
    open fun recycle() {
        isDestroyed = true
        decodeState?.cancelled = true
        pdfTaskHandler.quitting = true
        recycleParts()
        taskThread.quitSafely()
        curDocumentKey?.let { listener?.onDocumentClosed(it) }
        session = null
        curDocumentKey = null
        loadState = PageState.NONE
    }

    companion object {
        /** The school edition: set once at start by the launcher. */
        @JvmStatic
        var isEduMode = false

        /** Whether PdfLibrary has been initialised in this process. */
        @JvmStatic
        var isPdfLibraryInitialized = false
    }
}
