package com.belvirix.flexcilnote.writingView

import android.graphics.PointF
import android.graphics.Rect
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import app.ui.callbacks.ActionListener
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.reddot.RedDotLayout
import com.belvirix.flexcilnote.writingView.gesture.GestureConnectorView
import com.belvirix.flexcilnote.writingView.toolbar.pentool.ToolButtonListView
import com.belvirix.flexcilnote.writingView.toolbar.pentool.ToolButtonListView.MoreButtonMode
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import com.belvirix.flexcilnote.writingView.writingContent.HenaDrawingSurfaceView
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteContainerLayout
import app.control.DrawingResources
import app.document.core.TextCallback
import app.drawing3.StrokeRenderer
import app.editing.TextBoxEditorManager
import pdf.gesture.GestureListener
import app.input.DrawingGestureHandler
import app.input.ModeChangeListener
import input.ToolSelectionController
import app.drawing.model.ToolMode
import pdf.PdfView
import writing.pen.PenManager
import app.settings.ConfigManager
import state.GestureState
import app.writing.listeners.ToolListener
import writing.WritingDataSource
import app.writing.listeners.WritingTaskRunnable

class WritingFragment : Fragment(), DrawingGestureHandler, ToolSelectionController.ToolSelectionListener,
    GestureConnectorView.MovableHitTester, GestureConnectorView.ThreeFingerListener,
    GestureConnectorView.LongpressHitTester, GestureListener, TextBoxEditorManager.EditorCallbacks,
    ActionListener, ModeChangeListener, PdfView.PDFViewListener, StrokeRenderer, ToolListener {

    var pdfView: AnnotationPDFView? = null
    var gestureState: GestureState? = null
    var drawingSurfaceView: HenaDrawingSurfaceView? = null
    var popupNoteContainer: PopupNoteContainerLayout? = null
    var actionButton: ImageButton? = null
    var bottomBarLayout: RelativeLayout? = null
    var redDotLayout: RedDotLayout? = null
    var toolButtonList: ToolButtonListView? = null
    var docTabDragImage: ImageView? = null
    var dataSource: WritingDataSource? = null
    var consumeNextTouch = false

    /**
     * Updates the toolbar's more button, its icon and the bottom bar to match the current tool
     * mode. When performLayout is true, the floating toolbar is laid out again afterwards.
     */
    fun updateToolbarMoreButton(performLayout: Boolean) {
        var moreBtnMode: MoreButtonMode
        moreBtnMode = MoreButtonMode.NONE
        // The bar starts hidden (8 is View.GONE) and the mode starts NONE, so a tool mode that is
        // not in the visible list ends up with no bar and no more button.
        this.bottomBarLayout?.visibility = 8
        // A branch changes the mode or icon only when the matching PenManager check also holds;
        // otherwise the mode stays VISIBLE.
        if (ConfigManager.toolModeSettings.getVisibleToolModes().contains(PenManager.getCurrentToolMode().value)) {
            moreBtnMode = MoreButtonMode.VISIBLE
            this.bottomBarLayout?.visibility = 0
            when (PenManager.getCurrentToolMode().value) {
                ToolMode.toolMode_eraser.value -> {
                    if (PenManager.isEraserMode()) {
                        this.actionButton?.setImageResource(R.drawable.ic_toolbar_more_eraser)
                        moreBtnMode = MoreButtonMode.GONE
                        val eraser = this.redDotLayout
                        eraser?.bindRedDot("reddot_pentoolbar_erase")
                    }
                }
                ToolMode.toolMode_shape.value -> {
                    if (PenManager.isShapeMode()) {
                        moreBtnMode = MoreButtonMode.GONE
                        DrawingResources.updateShapeIcon(this.actionButton, true, true)
                    }
                }
                ToolMode.toolMode_addTextbox.value -> {
                    if (PenManager.isTextBoxMode()) {
                        moreBtnMode = MoreButtonMode.GONE
                        this.bottomBarLayout?.visibility = 0
                        this.actionButton?.setImageResource(R.drawable.ic_toolbar_more_textbox)
                        this.redDotLayout?.reset()
                    }
                }
                ToolMode.toolMode_addImage.value -> {
                    if (PenManager.isAddImageMode()) {
                        moreBtnMode = MoreButtonMode.GONE
                        this.bottomBarLayout?.visibility = 0
                        this.actionButton?.setImageResource(R.drawable.ic_toolbar_more_addimage)
                        this.redDotLayout?.reset()
                    }
                }
                ToolMode.toolMode_laso.value -> {
                    if (PenManager.isLasoMode()) {
                        moreBtnMode = MoreButtonMode.GONE
                        this.bottomBarLayout?.visibility = 0
                        this.actionButton?.setImageResource(R.drawable.ic_toolbar_more_lasso)
                    }
                }
                ToolMode.toolMode_laser.value -> {
                    if (PenManager.isLaserMode()) {
                        if (ConfigManager.documentSettings.isLaserLineEnabled()) {
                            this.actionButton?.setImageResource(R.drawable.ic_toolbar_more_laserpoint_line)
                        } else {
                            this.actionButton?.setImageResource(R.drawable.ic_toolbar_more_laserpoint_dot)
                        }
                        moreBtnMode = MoreButtonMode.GONE
                        this.redDotLayout?.reset()
                    }
                }
                ToolMode.toolMode_sticker.value -> {
                    if (PenManager.isStickerMode()) {
                        this.bottomBarLayout?.visibility = 0
                        this.actionButton?.setImageResource(R.drawable.ic_toolbar_more_sticker)
                        this.redDotLayout?.reset()
                    }
                }
                ToolMode.toolMode_addStickynote.value -> {
                    if (PenManager.isStickyNoteMode()) {
                        this.actionButton?.setImageResource(R.drawable.ic_toolbar_more_stickynote)
                        moreBtnMode = MoreButtonMode.GONE
                        this.redDotLayout?.reset()
                    }
                }
            }
        }
        // Only the GONE outcome keeps the bar visible; for NONE or VISIBLE this overrides the
        // visibility set inside the branches, including the sticker branch, which leaves the mode
        // VISIBLE.
        this.bottomBarLayout?.visibility = if (moreBtnMode == MoreButtonMode.GONE) 0 else 8
        this.toolButtonList?.setMoreBtnVisible(moreBtnMode)
        if (performLayout) {
            layoutFloatingToolbar(false)
        }
    }

    override fun onSelectionReset() {
        // Clears what is drawn on the surface and shows the toolbar again after the selection
        // ends.
        this.drawingSurfaceView?.clearCanvas("onInplaceEditingFocus")
        this.dataSource?.setToolbarVisible(true)
    }

    override fun onPressEnd() {
        // Dropping the gesture state means the next press begins from a fresh state.
        this.gestureState = null
    }

    override fun postRefresh(delay: Int) {
        // The delay argument is not used; the runnable is posted to run as soon as possible.
        // Nothing is posted while the fragment has no view.
        view?.post(WritingTaskRunnable(this, 3))
    }

    fun updateDropHereActivation() {
        val guideRectTop = getDropHereBottomPopup()?.getGuideDisplayRect()
        val guideRectRight = getDropHereRightPopup()?.getGuideDisplayRect()
        val guideRectLeft = getDropHereLeftPopup()?.getGuideDisplayRect()
        val fragmentRect = Rect()
        this.docTabDragImage?.getGlobalVisibleRect(fragmentRect)
        // The drag image's rect is trimmed by 70 px on one side for each side test, so a drop
        // guide must overlap the image by more than that margin to activate.
        val leftRect = Rect(fragmentRect.left, fragmentRect.top, fragmentRect.right - 70, fragmentRect.bottom)
        val rightRect = Rect(fragmentRect.left + 70, fragmentRect.top, fragmentRect.right, fragmentRect.bottom)
        // The checks run in order bottom, right, left, and the first match returns, so only one
        // guide is activated. Rect.intersect also shrinks the guide rect it is called on, but that
        // rect is a local value.
        if (guideRectTop != null && guideRectTop.contains(fragmentRect.centerX(), fragmentRect.centerY())) {
            getDropHereBottomPopup()?.setActivateUI(true)
            return
        }
        if (guideRectRight != null && guideRectRight.intersect(leftRect)) {
            getDropHereRightPopup()?.setActivateUI(true)
            return
        }
        // When no guide matches, all three are turned off together; when the left guide matches,
        // the others are left in whatever state they already had.
        if (guideRectLeft == null || !guideRectLeft.intersect(rightRect)) {
            getDropHereBottomPopup()?.setActivateUI(false)
            getDropHereRightPopup()?.setActivateUI(false)
            getDropHereLeftPopup()?.setActivateUI(false)
            return
        }
        getDropHereLeftPopup()?.setActivateUI(true)
    }

    fun updateAnnotationView(annoState: Int?) {
        val viewConfig = createViewConfig()
        // Passes the margins, spacing and page size from a newly built config, so the layout
        // always follows the current settings.
        this.pdfView?.applyLayoutOptions(viewConfig.marginStart, viewConfig.marginEnd, viewConfig.spacing, viewConfig.pageHeight, viewConfig.pageWidth, annoState)
    }

    /**
     * Whenever the PDF view reports an action, the split popup note layout is recalculated.
     */
    inner class PdfViewListener : AnnotationPDFView.Callback2 {
        override fun onAction() {
            layoutSplitPopupNote(false)
        }
    }

    /**
     * Both callbacks refresh the toolbar layout without acting on the id.
     */
    inner class ItemChangeListener : TextCallback {
        override fun onFirst(id: String) {
            refreshToolbarLayout(false)
        }

        override fun onSecond(id: String) {
            refreshToolbarLayout(false)
        }
    }

    override fun isPopupNoteHidden(): Boolean {
        val popupLayout = this.popupNoteContainer
        // A missing container counts as hidden, as does any visibility other than 0
        // (View.VISIBLE).
        return popupLayout == null || popupLayout.visibility != 0
    }

    /**
     * Returns the view under the point and that view's origin. A point inside the popup note rect
     * maps to the popup's PDF view, and any other point maps to the main pdfView.
     */
    fun getPdfViewAndOffset(point: PointF): Pair<AnnotationPDFView?, PointF> {
        this.popupNoteContainer?.getPopupNoteViewRect()?.let { popupRect ->
            if (popupRect.contains(point.x, point.y)) {
                val pdf = getPopupNotePdfView()
                return Pair(pdf, PointF(popupRect.left, popupRect.top))
            }
        }
        // With no pdfView, the offset falls back to (0, 0).
        return Pair(this.pdfView, PointF(this.pdfView?.x ?: 0f, this.pdfView?.y ?: 0f))
    }
}
