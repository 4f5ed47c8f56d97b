/*
 * Hosts a movable popup note pane: a title bar, a note view holding the PDF view, a loading
 * overlay and a drop guide, all found by id after inflation. The editor feeds touches through the
 * gesture-session methods. onStart notes a pressed title-bar button and where the pane was
 * grabbed. onMove and onEnd store the new top-left with ConfigManager.recordScrollOffset and call
 * updateLayout, which reads that offset back, clamps it and sets the position and size. While
 * split or long-press mode is on, dragging and updateLayout do nothing, and title-bar actions and
 * visibility changes are passed on to the container listener.
 */
package com.belvirix.flexcilnote.writingView.writingContent.popupnote

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.SizeF
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import com.belvirix.flexcilnote.writingView.writingContent.annotation.PDFLoadingProgressLayout

import app.control.DrawingResources
import app.control.ViewMetrics
import app.document.core.DocumentManager
import app.input.DrawingGestureSession
import app.pagestore.PageCacheManager
import app.popup.container.PopupNoteContainerListener
import app.popup.listener.DragCallback
import app.settings.ConfigManager
import app.writing.listeners.ViewActionRunnable

import pdfview.PdfView

import app.filemanager.option.PopupDisplayMode

import kotlin.math.abs

/**
 * As the title bar's listener it receives the undo, redo, split, fullscreen, close and bounds
 * events; as a DrawingGestureSession it receives the editor's touch stream.
 */
class PopupNoteContainerLayout(context: Context, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs), PopupNoteTitleBar.PopupNoteTitleBarListener, DrawingGestureSession {

    companion object {
        /** The midpoint of two fingers at the same height: where a three-finger drag holds the note. */
        fun computeCentroid(y: Float, x1: Float, x2: Float): PointF = PointF((x1 + x2) / 2f, y)

        /**
         * Centres the clamped page size across the anchor span and lifts its top above anchorY by
         * the smaller of 150 dp and a quarter of its height. Example: anchors 0 and 1000, size
         * 600x800, density 2: x = (1000 - 600) / 2 = 200; the gap is min(300, 200) = 200, so y =
         * anchorY - 200.
         */
        fun computePopupPosition(anchorY: Float, anchorLeft: Float, anchorRight: Float): PointF {
            val containerWidth = abs(anchorRight - anchorLeft)
            val popupSize = ConfigManager.getClampedPageSize()
            val defaultX = anchorLeft + (containerWidth - popupSize.width) / 2f
            val gapFromTop = minOf(150f * ViewMetrics.density, popupSize.height / 4f)
            val defaultY = anchorY - gapFromTop
            return PointF(defaultX, defaultY)
        }

        /** [computePopupPosition] under the name the editor's three-finger start uses. */
        fun calculatePopupPosition(anchorY: Float, anchorLeft: Float, anchorRight: Float): PointF =
            computePopupPosition(anchorY, anchorLeft, anchorRight)
    }

    /**
     * Child views bound in onFinishInflate with as? casts, so each stays null if its id is missing
     * or the view is of another type.
     */
    var popupNoteView: PopupNoteView? = null
    var loadingProgressLayout: PDFLoadingProgressLayout? = null
    var titleBar: PopupNoteTitleBar? = null
    private var dropHereGuideLayout: DropHerePopupNoteGuideLayout? = null
    private var dragCallback: DragCallback? = null

    var containerListener: PopupNoteContainerListener? = null
    /**
     * Finger position minus the pane's top-left at touch start; while null, onMove and onEnd leave
     * the pane where it is.
     */
    var dragStartPoint: PointF? = null
    var savedPoint: PointF? = null
    var savedRawPoint: PointF? = null
    /**
     * Tool type of the current touch, stored by onStart and read back through touchStartToolType.
     */
    private var toolTypeAtTouchStart: Int = 0
    /**
     * Set by setLongPressMode; while true, onStart records no grab point and onMove, onEnd and
     * updateLayout return early.
     */
    private var longPressMode: Boolean = false
    var splitPopupMode: Boolean = false
        set(value) {
            field = value
            if (value) {
                val adjustedSize = ConfigManager.getAdjustedSize()
                layoutParams = FrameLayout.LayoutParams(adjustedSize.width.toInt(), containerHeight)
                requestLayout()
                invalidate()
            }
            titleBar?.setSplitBtn(value)
            containerListener?.onSplitModeChanged()
        }
    /**
     * Remembered display mode, exposed as its enum ordinal by beforePopupSplitPopupMode;
     * SPLIT_RIGHT until setBeforePopupSplitPopupMode changes it.
     */
    private var beforePopupSplitMode: PopupDisplayMode = PopupDisplayMode.SPLIT_RIGHT

    val popupTitleBar: PopupNoteTitleBar?
        get() = titleBar

    val popupNotePDFView: AnnotationPDFView?
        get() = popupNoteView?.getPopupNotePDFView()

    val currentPage: Int?
        get() = popupNotePDFView?.getCurrentPage()

    val currentDocKey: String?
        get() = popupNotePDFView?.getCurDocumentKey()

    /**
     * Height available to the pane: the host's height when a listener is set, else the screen's
     * available height. updateLayout and split mode size the pane by it.
     */
    val containerHeight: Int
        get() = containerListener?.getHostHeight() ?: ViewMetrics.getAvailableHeight()

    val splitPopupSize: SizeF
        get() = ConfigManager.getAdjustedSize()

    val beforePopupSplitPopupMode: Int
        get() = beforePopupSplitMode.ordinal

    /**
     * Note view's bounds in the parent's coordinates: the pane's x and y (translation included)
     * plus the note view's offset inside it. A pane that is not visible, or one with no note view,
     * gives an empty rect at the origin.
     */
    val popupNoteViewRect: RectF
        get() {
            if (visibility != View.VISIBLE) {
                return RectF(0f, 0f, 0f, 0f)
            }
            val pnv = popupNoteView ?: return RectF(0f, 0f, 0f, 0f)
            val left = this.x + pnv.x
            val top = this.y + pnv.y
            return RectF(left, top, left + pnv.width, top + pnv.height)
        }

    /**
     * Draws the title bar into a bitmap with its title cut to 20 characters and returns a
     * horizontal band of it. No title bar gives null. With no document key the !! throws, and that
     * exception, like any other, also gives null.
     */
    val titleBarImage: Bitmap?
        get() {
            var restoreTitle: String? = null
            try {
                val titleBar = this.titleBar ?: return null
                val bitmapWidth = titleBar.width
                val bitmapHeight = titleBar.height

                val dk = currentDocKey!!
                val fullTitle = DocumentManager.toDisplayTitle(dk)
                val truncated = fullTitle.substring(0, minOf(fullTitle.length, 20))
                restoreTitle = fullTitle
                titleBar.setTitleText(truncated)

                // A bar not yet laid out has zero size and createBitmap would throw, so no image
                // is made; the full title is put back on the way out.
                if (bitmapWidth == 0 || bitmapHeight == 0) return null

                val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                titleBar.draw(canvas)

                // Band bounds: with width 1000, density 2, button width 60 and more-icon width 40,
                // leftButtonsRight = 500 - 195 = 305 and rightButtonsLeft = 365. cutWidth = 305 -
                // 60 - 20 = 225, so the band spans 365 to 775. A band of zero or negative width
                // makes createBitmap throw, which returns null.
                val leftButtonsRight = bitmapWidth / 2 - (155f + 20f * ViewMetrics.density)
                val rightButtonsLeft = leftButtonsRight + DrawingResources.popupNoteTitleBarBtnWidth
                val rightCutVal = (leftButtonsRight - DrawingResources.popupNoteTitleBarBtnWidth - DrawingResources.popupNoteTitleMoreIconWidth / 2)
                val cutWidth = rightCutVal.toInt()
                val cutRect = Rect(rightButtonsLeft.toInt(), 0, bitmapWidth - cutWidth, bitmapHeight)

                val cutBitmap = Bitmap.createBitmap(cutRect.width(), cutRect.height(), Bitmap.Config.ARGB_8888)
                val cutCanvas = Canvas(cutBitmap)
                val paint = Paint()
                cutCanvas.drawBitmap(bitmap, cutRect, Rect(0, 0, cutRect.width(), cutRect.height()), paint)

                // Restores the full title; early returns and exceptions after the truncation
                // restore it in the finally block.
                titleBar.setTitleText(fullTitle)
                return cutBitmap
            } catch (e: Exception) {
                return null
            } finally {
                restoreTitle?.let { this.titleBar?.setTitleText(it) }
            }
        }

    // Method forms of the properties above and the names the editor calls these members by.
    @JvmName("splitPopupModeOf")
    fun getSplitPopupMode(): Boolean = splitPopupMode

    /**
     * The JvmName renames keep these functions from clashing with the JVM accessors Kotlin already
     * generates for the properties of the same names.
     */
    @JvmName("applySplitPopupMode")
    fun setSplitPopupMode(mode: Boolean) {
        splitPopupMode = mode
    }

    @JvmName("popupNotePDFViewOf")
    fun getPopupNotePDFView(): AnnotationPDFView? = popupNotePDFView

    @JvmName("currentDocKeyOf")
    fun getCurrentDocKey(): String? = currentDocKey

    @JvmName("currentPageOf")
    fun getCurrentPage(): Int? = currentPage

    @JvmName("popupNoteViewRectOf")
    fun getPopupNoteViewRect(): RectF = popupNoteViewRect

    val callback: PopupNoteContainerListener? get() = containerListener

    /**
     * showPopupNote, openNote and showPage all call loadPopupNote; reflow, refreshLayout and
     * relayout all call updateLayout.
     */
    fun showPopupNote(pageIndex: Int?, docKey: String) = loadPopupNote(pageIndex, docKey)

    fun closePopup() = hidePopup()

    fun reflow() = updateLayout()

    fun refreshLayout() = updateLayout()

    /** Shows the drop guide over the popup, lit while a drag is over it. */
    fun updateDropGuide(active: Boolean) = setDropHereActive(active)

    /**
     * Both names hide the drop guide the same way.
     */
    fun clearDropGuide() = hideDropHereGuide()
    fun hideDropGuide() = hideDropHereGuide()

    /** Opens docKey in the popup note, at pageIndex or at its last page when null. */
    fun openNote(pageIndex: Int?, docKey: String) = loadPopupNote(pageIndex, docKey)
    fun showPage(pageIndex: Int?, docKey: String) = loadPopupNote(pageIndex, docKey)

    /** Places the docked (split) popup at the point, in the editor's coordinates. */
    fun setSplitPopupPosition(point: PointF) {
        x = point.x
        y = point.y
    }

    /**
     * When a PDF view already exists, its current image is put on the loading overlay, the overlay
     * is shown and the view refreshed before the new note loads. The note is loaded only when
     * DocumentManager has a session for docKey and that session has a file key; otherwise nothing
     * is loaded and the overlay is left as set.
     */
    fun loadPopupNote(pageIndex: Int?, docKey: String) {
        popupNotePDFView?.let { pdfView ->
            loadingProgressLayout?.updateCaptureImage(pdfView)
            loadingProgressLayout?.visibility = VISIBLE
            pdfView.refreshView()
        }

        val op = DocumentManager.obtainSession(docKey)
        op?.let {
            popupNoteView?.loadNote(pageIndex, it.getFileKey() ?: return@let)
        }
    }

    /**
     * Applies the stored offset as the pane's position and size; split and long-press mode leave
     * the pane untouched.
     */
    fun updateLayout() {
        if (splitPopupMode || longPressMode) return

        val offsetPoint = ConfigManager.getOffsetPoint()

        // A page wider than 96% of the screen is stretched to the full screen width at its aspect
        // ratio and pinned to x 0. For example, screen 1000 and page 980x1400 give 1000x1428.6.
        // Otherwise, when docked, x is capped so the pane's right edge stays left of the open side
        // menu and the icon spacing.
        if (ViewMetrics.popupNoteLayoutChecker > 1) {
            var adjustedContainerSize = ConfigManager.getClampedPageSize()
            if (adjustedContainerSize.width > ViewMetrics.screenSize.width * 0.96f &&
                adjustedContainerSize.width > 1f) {
                val ratio = adjustedContainerSize.height / adjustedContainerSize.width
                offsetPoint.x = 0f
                adjustedContainerSize = SizeF(ViewMetrics.screenSize.width.toFloat(), ratio * ViewMetrics.screenSize.width)
            } else {
                val isDocked = containerListener?.isDocked() ?: false
                if (isDocked) {
                    val maxX = ViewMetrics.screenSize.width - ViewMetrics.sideMenuOpenWidth -
                            ConfigManager.getClampedPageSize().width - ViewMetrics.iconSpacing
                    offsetPoint.x = minOf(offsetPoint.x, maxX)
                }
            }
            val margin = 20 * ViewMetrics.density
            val minY = (titleBar?.height ?: 0) - (ViewMetrics.pentoolbarHeight - ViewMetrics.density * 2)

            // Keeps at least the 20 dp margin of the title bar on screen: x lies between -(bar
            // width - margin) and screen width - margin. y is at least the title bar height less
            // the pen toolbar height plus 2 dp.
            offsetPoint.x = minOf(
                maxOf(offsetPoint.x, -((titleBar?.width ?: 0) - margin)),
                ViewMetrics.screenSize.width - margin
            )
            offsetPoint.y = maxOf(minY, offsetPoint.y)

            x = offsetPoint.x
            y = offsetPoint.y

            // The height is cut to the room left below y: container height 2000, y 1200 and page
            // height 1000 give 800.
            val layoutHeight = if (adjustedContainerSize.height.toInt() > (containerHeight - offsetPoint.y)) {
                (containerHeight - offsetPoint.y).toInt()
            } else {
                adjustedContainerSize.height.toInt()
            }
            layoutParams = FrameLayout.LayoutParams(adjustedContainerSize.width.toInt(), layoutHeight)
        } else {
            // In this branch the pane spans the parent's full width at x 0, y is clamped to 10% to
            // 90% of the parent's height, the height fills to the parent's bottom, and the clamped
            // position is stored back. With no View parent, only x is set.
            val yVal = offsetPoint.y
            this.x = 0f
            (parent as? View)?.let {
                y = maxOf(it.height * 0.1f, minOf(yVal, it.height * 0.9f))
                layoutParams = FrameLayout.LayoutParams(it.width, (it.height - y).toInt())
                ConfigManager.recordScrollOffset(x, y)
            }
        }
    }

    /**
     * Moves the pane by animating its translation over 250 ms; the target is stored as the offset
     * at once, before the animation ends.
     */
    fun animateTo(ptPos: PointF) {
        animate().setDuration(250L).translationX(ptPos.x).translationY(ptPos.y).start()
        ConfigManager.recordScrollOffset(ptPos.x, ptPos.y)
    }

    /**
     * Setting the active state also makes the guide visible, so a call with false still shows it,
     * unlit.
     */
    fun setDropHereActive(active: Boolean) {
        dropHereGuideLayout?.setActivateUI(active)
        dropHereGuideLayout?.visibility = VISIBLE
    }

    fun hideDropHereGuide() {
        dropHereGuideLayout?.visibility = GONE
    }

    /**
     * Starts the slide-down animation, then goes GONE at once; that change reaches
     * onVisibilityChanged, which tells the listener the popup is hidden. In split mode
     * onHideAnimationEnd is called right away, not from the animation. Tool settings then record
     * the popup note as not visible.
     */
    fun hidePopup() {
        startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_hideview_slidedown))
        visibility = GONE

        if (splitPopupMode) {
            containerListener?.onHideAnimationEnd()
        }

        ConfigManager.toolSettings.setPopupNoteVisible(false)
    }

    /**
     * On first show, when no PDF view exists yet, the listener's onPopupFirstShow is called if no
     * drag callback is set. The PDF view is then built with whatever dragCallback holds after that
     * call. The layout is applied before the pane becomes visible and again when the slide-up
     * ends; false goes through hidePopup.
     */
    fun setVisibleWithAnimation(visible: Boolean) {
        if (visible) {
            if (popupNoteView?.getPopupNotePDFView() == null) {
                if (dragCallback == null) {
                    containerListener?.onPopupFirstShow()
                }
                popupNoteView?.initPdfView(dragCallback)
            }

            updateLayout()
            visibility = VISIBLE

            val animVisible = AnimationUtils.loadAnimation(context, R.anim.anim_showview_slideup)
            startAnimation(animVisible)
            animVisible.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}
                override fun onAnimationEnd(animation: Animation?) {
                    updateLayout()
                }
                override fun onAnimationRepeat(animation: Animation?) {}
            })

            ConfigManager.toolSettings.setPopupNoteVisible(true)
        } else {
            hidePopup()
        }
    }

    /**
     * A touch on a title-bar button makes that button the pressed target and stores its point.
     * flag is set only for a Button, and a set flag makes onMove ignore the drag.
     */
    override fun onStart(toolType: Int, point: PointF, pointRaw: PointF) {
        toolTypeAtTouchStart = toolType

        val tbar = titleBar
        if (tbar != null) {
            val overButton = tbar.findButtonAt(point)
            if (overButton != null) {
                tbar.titleTextContainer = overButton
                tbar.lastTouchPoint = PointF(point.x, point.y)
                tbar.flag = overButton is Button
            }
        }

        if (!splitPopupMode && !longPressMode) {
            popupNotePDFView?.setFixOffsetOnSizing(true)
            // Where the pane was grabbed, so a move places its corner that far from the finger.
            dragStartPoint = PointF(point.x - x, point.y - y)
        }
    }

    override val touchStartToolType: Int
        get() = toolTypeAtTouchStart

    override fun onMove(point: PointF, pointRaw: PointF) {
        if (titleBar?.flag == true) return
        if (splitPopupMode || longPressMode) return
        val start = dragStartPoint ?: return

        // Example: a pane at x 100 grabbed at 130 gives a start of 30; a move to 230 stores x 200,
        // keeping the finger 30 px inside the pane before updateLayout clamps it.
        val dx = point.x - start.x
        val dy = point.y - start.y
        popupNotePDFView?.setFixOffsetOnSizing(true)
        ConfigManager.recordScrollOffset(dx, dy)
        updateLayout()
    }

    /**
     * Only releases the fixed offset; dragStartPoint is kept and the pane stays where the last
     * move put it.
     */
    override fun cancel() {
        popupNotePDFView?.setFixOffsetOnSizing(false)
    }

    override fun onEnd(point: PointF, pointRaw: PointF) {
        // Any text editing in the PDF view is finished first, whichever part was touched.
        popupNotePDFView?.let { pdfView ->
            pdfView.setFixOffsetOnSizing(false)
            if (pdfView.isTextEditing()) {
                pdfView.finishEditing()
            }
        }

        var handledToolbarTouch = false
        val tbar = titleBar
        if (tbar != null) {
            // A press on a title-bar button ends here without a drag. The button is clicked only
            // if the finger lifts over the same button it went down on, and the press state is
            // cleared either way.
            if (tbar.flag || (tbar.titleTextContainer != null && tbar.lastTouchPoint != null)) {
                handledToolbarTouch = true
                val overButton = tbar.findButtonAt(point)
                if (overButton != null && overButton == tbar.titleTextContainer) {
                    tbar.titleTextContainer?.performClick()
                }
            }
            tbar.flag = false
            tbar.lastTouchPoint = null
            tbar.titleTextContainer = null
        }

        if (handledToolbarTouch) return

        if (splitPopupMode || longPressMode) return

        val start = dragStartPoint ?: return
        val dx = point.x - start.x
        val dy = point.y - start.y

        // The final offset is stored and applied, then dragStartPoint is cleared so moves are
        // ignored until the next onStart.
        ConfigManager.recordScrollOffset(dx, dy)
        updateLayout()

        dragStartPoint = null
    }

    override fun onUndoClicked() {
        // Undo and redo act on the PDF view's current page index; with no PDF view they do
        // nothing.
        popupNotePDFView?.let {
            val pageIndex = it.getCurrentPageIndex(true)
            it.undo(pageIndex)
        }
    }

    override fun onRedoClicked() {
        popupNotePDFView?.let {
            val pageIndex = it.getCurrentPageIndex(true)
            it.redo(pageIndex)
        }
    }

    override fun onSplitClicked() {
        // Passes the current file item key and page key to the listener through onPageChanged;
        // split mode itself is not changed here.
        containerListener?.onPageChanged(popupNotePDFView?.getCurFileItemKey(), popupNotePDFView?.getCurPageKey())
    }

    override fun onFullscreenClicked() {
        // The listener is told first, then the pane hides.
        containerListener?.onFullscreenRequested()
        hidePopup()
    }

    fun setTitle(title: String) {
        titleBar?.setTitleText(title)
    }

    /**
     * Shows or hides the dimming view over the title bar. Clearing the dim also shows the bar's
     * buttons, but dimming does not hide them. Without that view nothing changes.
     */
    fun setTitleBarDimmed(dimmed: Boolean) {
        val dimView = findViewById<View>(R.id.id_popupnote_dimmed_titlebar)
        if (dimView != null) {
            if (dimmed) {
                dimView.visibility = VISIBLE
            } else {
                dimView.visibility = GONE
                titleBar?.setBtnVisible(true)
            }
        }
    }

    fun setPDFViewListener(listener: PdfView.PDFViewListener) {
        popupNoteView?.setPDFViewListener(listener)
    }

    override fun onCloseClicked() {
        containerListener?.onCloseRequested()
    }

    override fun onBoundsChanged(rect: Rect) {
        containerListener?.onPopupBoundsChanged(rect, popupNotePDFView?.getCurDocumentKey())
    }

    fun setBeforePopupSplitPopupMode(mode: PopupDisplayMode) {
        beforePopupSplitMode = mode
    }

    fun setPopupNoteContainerListener(listener: PopupNoteContainerListener?) {
        this.containerListener = listener
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // The work is posted as a ViewActionRunnable, so it runs from the message queue after this
        // configuration change has been handled.
        post(ViewActionRunnable(7, this))
    }

    /**
     * Undo shows when the page cache reports pending annotations, and redo when it reports pending
     * drawings. No document key, no page id or no cached page hides both, and INVISIBLE keeps
     * their layout space.
     */
    fun updateTitleBarButtons() {
        val docKey = popupNotePDFView?.getCurDocumentKey()
        val pageId = popupNotePDFView?.getCurrentPageId(true)
        var hasAnnotations = false
        var canRedo = false

        if (docKey != null && pageId != null) {
            val pageModel = PageCacheManager.getPageCache(docKey, pageId)
            hasAnnotations = pageModel?.hasPendingAnnotations() ?: false
            canRedo = pageModel?.hasPendingDrawings() ?: false
        }

        titleBar?.let { bar ->
            bar.undoVisible = hasAnnotations
            bar.redoVisible = canRedo
            bar.undoButton?.visibility = if (hasAnnotations) VISIBLE else View.INVISIBLE
            bar.redoButton?.visibility = if (canRedo) VISIBLE else View.INVISIBLE
        }
    }

    override fun onBackPressed() {
        hidePopup()
    }

    /**
     * Binds the children and registers this view as the title bar's button listener. updateLayout
     * then runs once with the pane briefly INVISIBLE before its visibility is restored; each real
     * change fires onVisibilityChanged.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        titleBar = findViewById<View>(R.id.id_popupnote_titlebar) as? PopupNoteTitleBar
        titleBar?.setButtonActionListener(this)
        popupNoteView = findViewById<View>(R.id.id_popupnote_content_container) as? PopupNoteView
        loadingProgressLayout = findViewById<View>(R.id.id_popup_pdfloading_waiting_layout) as? PDFLoadingProgressLayout
        dropHereGuideLayout = findViewById<View>(R.id.id_drophere_textview) as? DropHerePopupNoteGuideLayout

        val savedVisibility = visibility
        visibility = INVISIBLE
        updateLayout()
        visibility = savedVisibility
    }

    /**
     * Any state but VISIBLE, including INVISIBLE and GONE reported for a hidden ancestor, counts
     * as hidden; the listener is told before the superclass handles the change.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        if (visibility == VISIBLE) {
            containerListener?.onPopupVisible()
        } else {
            containerListener?.onPopupHidden()
        }
        super.onVisibilityChanged(changedView, visibility)
    }

    /**
     * The drag callback handed to initPdfView when setVisibleWithAnimation builds the PDF view.
     */
    fun setListener(listener: DragCallback) {
        dragCallback = listener
    }

    fun setLongPressMode(enabled: Boolean) {
        longPressMode = enabled
    }

    // Names the writing fragment uses.

    @JvmName("splitPopupSizeNow")
    fun getSplitPopupSize(): SizeF = splitPopupSize

    /** Whether a point of the writing view lies on the shown popup note's title bar, which moves it; its page takes writing. */
    fun hitTest(point: PointF): Boolean = visibility == VISIBLE && RectF(x, y, x + width, y + (titleBar?.bottom ?: 0)).contains(point.x, point.y)

    val progressLayout: PDFLoadingProgressLayout? get() = loadingProgressLayout

    /** The note's document was closed: the popup note is put away. */
    fun reset() {
        // Hides only a shown pane, so a hidden one gets no second animation or listener callback.
        if (visibility == VISIBLE) hidePopup()
    }

    /** The note's position and the fingers' midpoint when a three-finger drag began. */
    var dragOrigin: PointF? = null
    var dragTouch: PointF? = null

    /** The three-finger drag anchors under the names the editor clears them by. */
    var referenceSource: PointF?
        get() = dragOrigin
        set(value) {
            dragOrigin = value
        }
    var referenceTarget: PointF?
        get() = dragTouch
        set(value) {
            dragTouch = value
        }

    /** The note view that holds the PDF view. */
    val pdfView: PopupNoteView? get() = popupNoteView

    /** The drag callback the PDF view is built with; null until the listener's first-show sets it. */
    val pendingDocument: DragCallback? get() = dragCallback

    /** Asked to [PopupNoteContainerListener.load] when no drag callback is set yet. */
    val documentLoader: PopupNoteContainerListener? get() = containerListener

    /** Lays the note out again at the stored offset. */
    fun relayout() = updateLayout()
}
