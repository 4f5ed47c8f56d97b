package com.belvirix.flexcilnote.writingView

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import androidx.fragment.app.Fragment
import app.ui.callbacks.ActionListener
import app.annotation.selection.MultipleObjectSelectionInfo
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.writingView.gesture.GestureConnectorView
import com.belvirix.flexcilnote.writingView.toolbar.doctabbar.DocTabListViewLayout
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import com.belvirix.flexcilnote.writingView.writingContent.HenaDrawingSurfaceView
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteContainerLayout
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteTitleBar
import display.PopupDisplayMode
import display.ViewMode
import app.document.core.TextCallback
import app.drawing.model.AnnotationType
import geometry.ViewUtils
import pdf.gesture.GestureListener
import app.input.DrawingGestureHandler
import input.InputToolSelection
import app.input.ModeChangeListener
import kotlin.math.max
import kotlin.math.min
import app.writing.listeners.ToolListener
import app.writing.listeners.WritingViewCallbacks
import app.control.ViewMetrics
import pdfview.PdfView
import writing.pen.PenManager
import app.drawing3.StrokeRenderer
import app.shape.ShapeObject.SelectionType
import app.settings.ConfigManager
import app.editing.TextBoxEditorManager

// This file holds part of the WritingFragment class: the selection popup menus,
// the toolbar height, the popup note and fullscreen handling, and drawing a bitmap.
// Members used here but declared in other parts of the class:
//   fun isPopupNoteVisible(): Boolean
//   fun layoutSplitPopupNote(flag: Boolean)
//   fun isSplitPopupMode(): Boolean
//   fun refreshToolbarLayout(flag: Boolean)
//   fun toggleSplitPopup(index: Int, flag: Boolean, flag2: Boolean)
//   fun getAudioPlayerControl(): AudioPlayerControlLayout
//   fun getGlobalLeft(): Int
//   fun getNoneSelectionMenu(): PopupNoneSelectionMenuContainerLayout?
//   fun getObjectMenu(): PopupObjectMenuContainerLayout?
//   fun getPdfTextMenu(): PopupPdfTextMenuContainerLayout?
//   enum class ObjectEditMode
//   class WritingTouchListener : View.OnTouchListener
class WritingFragment : Fragment(), DrawingGestureHandler, InputToolSelection.ToolSelectionListener,
    GestureConnectorView.MovableHitTester, GestureConnectorView.ThreeFingerListener,
    GestureConnectorView.LongpressHitTester, GestureListener, TextBoxEditorManager.EditorCallbacks,
    ActionListener, ModeChangeListener, PdfView.PDFViewListener, StrokeRenderer, ToolListener {

    var gestureListener: GestureListener? = null
    var popupNoteTitleBar: PopupNoteTitleBar? = null
    lateinit var lastTouchPoint: PointF
    lateinit var editMode: ObjectEditMode
    lateinit var dragOffset: PointF
    var dragImage: ImageView? = null
    var docTabList: DocTabListViewLayout? = null

    var pdfView: AnnotationPDFView? = null
    var drawingSurface: HenaDrawingSurfaceView? = null
    var popupNoteContainer: PopupNoteContainerLayout? = null

    inner class ItemChangeListener : TextCallback 
    {
        override fun onFirst(id: String) {
            refreshToolbarLayout(false)
        }

        override fun onSecond(id: String) {
            refreshToolbarLayout(false)
        }
    }

    inner class PdfViewListener : AnnotationPDFView.Callback2 
    {
        override fun onAction() 
        {
            layoutSplitPopupNote(false)
        }
    }

    var dataSource: WritingViewCallbacks? = null

    fun showSelectionMenu(type: SelectionType, rect: RectF?, objInfo: MultipleObjectSelectionInfo?, flag: Boolean) {
        // A missing rect gives nothing to place a menu against, and NONE shows no menu.
        if (rect == null || type == SelectionType.NONE) return

        // In split popup mode the PDF view width does not bound the menus, so the screen width is
        // used.
        val containerWidth = if (!isSplitPopupMode() && pdfView != null) {
            pdfView?.width ?: ViewMetrics.screenSize.width
        } else {
            ViewMetrics.screenSize.width
        }
        val containerHeight = pdfView?.height ?: ViewMetrics.screenSize.height
        val dp15 = 15.0f

        when (type) {
            SelectionType.PDFTEXT_OBJECT -> {
                getPdfTextMenu()?.let { pdfMenu ->
                    pdfMenu.textSelectionMenu?.let { preview ->
                        val btnTextCopy = preview.findViewById<ImageButton>(R.id.id_popupmenu_textcopy)
                        val actionListener = preview.actionListener
                        if (actionListener?.isCopyHidden() == true) {
                            btnTextCopy?.visibility = View.GONE
                        } else {
                            btnTextCopy?.visibility = View.VISIBLE
                        }
                    }

                    val penCount = min(7, PenManager.getPenCount())
                    val hMargin = pdfMenu.context?.resources?.getDimension(R.dimen.popupmenu_padding_horz)?.toInt()
                        ?: ViewUtils.dpToPx(pdfMenu.context!!, 5).toInt()
                    val buttonSize = pdfMenu.context?.resources?.getDimension(R.dimen.popup_textmenu_button_size)?.toInt()
                        ?: ViewUtils.dpToPx(pdfMenu.context!!, 24).toInt()
                    val caculateButtonSize = (pdfMenu.context?.resources?.getDimension(R.dimen.popup_textmenu_button_padding_horz)?.toInt()
                        ?: ViewUtils.dpToPx(pdfMenu.context!!, 8).toInt()) * 2 + buttonSize

                    // Highlight row width is sized for up to 7 pen buttons but never less than
                    // one. Example: margin 5, button 24 with padding 8 gives 40 per button; 7 pens
                    // gives 10 + 280 = 290.
                    var newW = max(hMargin * 2 + caculateButtonSize, hMargin * 2 + penCount * caculateButtonSize)
                    pdfMenu.highlightMenuLayout?.let { root ->
                        root.layoutParams?.width = newW
                        pdfMenu.highlightMenuLayout?.requestLayout()
                        pdfMenu.highlightPager?.requestLayout()
                    }

                    pdfMenu.highlightPager?.setActionListener(pdfMenu.highlightActionListener)
                    pdfMenu.highlightPager?.let { pager ->
                        pager.adapter?.notifyDataSetChanged()
                        pager.requestLayout()
                    }

                    pdfMenu.textSelectionMenu?.let { pen ->
                        val recentDrawTool = PenManager.getPenStyle()
                        pen.penPreview?.setPenAppearance(recentDrawTool.penIndex, AnnotationType.annotationBallPen, recentDrawTool.brushType, recentDrawTool.strokeWidth, recentDrawTool.color)
                        val recentDrawToolHighlighter = PenManager.getHighlighterStyle()
                        // The highlighter preview takes its brush type from the pen style, not
                        // from the highlighter style.
                        pen.highlighterPreview?.setPenAppearance(recentDrawToolHighlighter.penIndex, AnnotationType.annotationHighlighter, recentDrawTool.brushType, recentDrawToolHighlighter.strokeWidth, recentDrawToolHighlighter.color)
                    }

                    // Both rows share one x, so the width used for clamping is the wider of the
                    // two rows, with 200 when the text menu is absent.
                    newW = max(newW, pdfMenu.textSelectionMenu?.width ?: 200)
                    // The menu is two rows (highlight row and text row) plus the gap between them
                    // and a 15 margin.
                    val menuHeight = pdfMenu.textMenuHeight * 2 + pdfMenu.textMenuGap + dp15
                    // Left edge follows the selection when the menu fits to the right of rect.left
                    // on screen, else it right-aligns to rect.right; then it is clamped to [15,
                    // containerWidth - newW - 15]. Example: container 1000, newW 400, rect
                    // 700..900 gives 900-400=500, and 500 passes the clamp.
                    var x = min(containerWidth - newW - dp15, max(dp15, if (rect.left + newW < ViewMetrics.screenSize.width) rect.left else (rect.right - newW)))
                    var y = rect.top - menuHeight
                    // Place above the selection when that leaves room below the pen toolbar,
                    // otherwise drop below the selection.
                    y = if (y > ViewMetrics.pentoolbarHeight) (y - dp15) else rect.bottom + dp15
                    // Final clamp keeps the whole two-row menu between the pen toolbar and the
                    // container bottom; the lower bound wins if the container is shorter than
                    // toolbar plus menu.
                    y = min(max(ViewMetrics.pentoolbarHeight, y), containerHeight - menuHeight)

                    pdfMenu.highlightMenuLayout?.x = x
                    pdfMenu.highlightMenuLayout?.y = y
                    pdfMenu.textSelectionMenu?.x = x
                    // The text row sits directly under the highlight row, one row height plus the
                    // gap below it.
                    pdfMenu.textSelectionMenu?.y = y + pdfMenu.textMenuHeight + pdfMenu.textMenuGap

                    // Start from transparent so the fade-in always runs from 0 to 1, even if the
                    // menu was already showing.
                    pdfMenu.alpha = 0.0f
                    pdfMenu.visibility = View.VISIBLE
                    pdfMenu.animate().alpha(1f).setDuration(200).setInterpolator(AccelerateInterpolator()).start()
                }

                getObjectMenu()?.hideWithFade(false)
                getNoneSelectionMenu()?.setAnimatedVisibility(false)
            }

            SelectionType.TEXTBOX_OBJECT, SelectionType.IMAGE_OBJECT, SelectionType.STICKYNOTE_OBJECT -> {
                // While a text box is being edited, its selection shows no object menu, so the
                // other menus are left as they are.
                if (type != SelectionType.TEXTBOX_OBJECT || !TextBoxEditorManager.isEditing()) {
                    getPdfTextMenu()?.fadeOut(false)
                    getObjectMenu()?.showForSelection(rect, containerWidth, type, null, flag)
                    getNoneSelectionMenu()?.setAnimatedVisibility(false)
                }
            }
            SelectionType.IMAGE_CROP -> {
                getPdfTextMenu()?.fadeOut(false)
                getObjectMenu()?.hideWithFade(false)
                getNoneSelectionMenu()?.setAnimatedVisibility(false)
            }
            SelectionType.LONGPRESSED -> {
                getObjectMenu()?.hideWithFade(false)
                getPdfTextMenu()?.fadeOut(false)
                getNoneSelectionMenu()?.let { noneSelectedMenu ->
                    noneSelectedMenu.refreshItems()

                    val textMenuHeight = 42 * ViewMetrics.density * 2
                    val objectMenuHeight = ViewMetrics.density * 44
                    val noneSelectedMenuWidth = noneSelectedMenu.noneSelectionLayout?.width ?: 200
                    // Width reserved is at least twice the doubled text-menu height, so the clamp
                    // holds before the layout has been measured; the left edge sits one text-menu
                    // height left of the touch and never below 0.
                    val x = min(containerWidth - max((2.0f * textMenuHeight).toInt(), noneSelectedMenuWidth) - dp15, max(0.0f, rect.left - textMenuHeight))
                    val y = max(0.0f, rect.top - objectMenuHeight)

                    noneSelectedMenu.noneSelectionLayout?.x = x
                    noneSelectedMenu.noneSelectionLayout?.y = y
                    noneSelectedMenu.alpha = 0.0f
                    noneSelectedMenu.visibility = View.VISIBLE
                    noneSelectedMenu.animate().alpha(1f).setDuration(200).setInterpolator(AccelerateInterpolator()).start()
                }
            }
            SelectionType.SHAPE_OBJECT -> {
                getObjectMenu()?.hideWithFade(false)
                getPdfTextMenu()?.fadeOut(false)
                getObjectMenu()?.showForSelection(rect, containerWidth, type, objInfo, flag)
            }
            SelectionType.MULTIPLE_OBJECT, SelectionType.MULTIPLE_OBJECT_MIXEDTYPE -> {
                getObjectMenu()?.showForSelection(rect, containerWidth, type, objInfo, flag)
                getPdfTextMenu()?.fadeOut(false)
                getNoneSelectionMenu()?.setAnimatedVisibility(false)
            }
            else -> {

            }
        }
    }

    override fun getVisibleTitleBar(): PopupNoteTitleBar? {
        // The title bar counts only while shown; a hidden or gone bar gives null.
        return popupNoteTitleBar?.takeIf { it.visibility == View.VISIBLE }
    }

    override fun reset() {
        gestureListener?.reset()
    }

    fun getViewTopOffset():Int
    {
        val rect = android.graphics.Rect()
        // With no view attached the rect stays empty and the offset is 0.
        view?.getGlobalVisibleRect(rect)
        return  rect.top
    }

    fun showPopupNoteContainer() {
        if (!isPopupNoteVisible()) {
            // The canvas is cleared before the popup note opens, and only if it was not already
            // visible.
            drawingSurface?.clearCanvas("showPopupNoteContainer")
            val tool = ConfigManager.toolSettings.getToolType()
            // Compact layouts always use the floating popup and save that as the tool mode, even
            // if split was chosen.
            if (tool == PopupDisplayMode.FLOATING || ViewMetrics.isCompactLayout()) {
                ConfigManager.setToolModeIndex(PopupDisplayMode.FLOATING.value)
                popupNoteContainer?.setVisibleWithAnimation(true)
            } else {
                toggleSplitPopup(tool.ordinal, true, true)
            }
        }
    }


    override fun onToolbarUpdate() {
        dataSource?.refresh()
    }

    /**
     * With no gesture listener the fragment counts as ready.
     */
    override fun isReady(): Boolean {
        return gestureListener?.let {
            return it.isReady()
        } ?: return true
    }

    override fun isAudioPlayerVisible(): Boolean {
        return getAudioPlayerControl()?.let {
            return it.visibility == View.VISIBLE
        } ?: return false
    }

    fun getToolbarHeight(): Int {
        var nReturn = 0.0f
        // The toolbar takes space only in FULL view mode; otherwise the height is 0.
        if (context != null && ConfigManager.getLaserMode() == ViewMode.FULL) {
            nReturn = resources.getDimension(R.dimen.writing_pentoolbar_height) //toolbar heigh
            docTabList?.let { docTabList ->
                if (docTabList.itemCount > 1 && !ConfigManager.viewerSettings.isDocTabBarHidden()) {
                    nReturn += resources.getDimension(R.dimen.writing_doctabbar_height)
                }
            }
        }

        return nReturn.toInt()
    }

    fun setWritingViewFullscreen(isFullscreen: Boolean) {
        // Fullscreen is switched only while all annotations are hidden; otherwise the call does
        // nothing.
        if(ConfigManager.isHideAllAnnotations()) {
            val act = activity
            (act as? WritingViewActivity)?.setFullscreenMode(isFullscreen)
        }
    }

    override fun drawBitmap(
        image: Bitmap?,
        pt: PointF?,
        pdfPage: Int,
        dropX: Float,
        dropY: Float,
        abort: Boolean
    ) {
        // A null image leaves the drag image unchanged; a null point sets the bitmap but does not
        // show or move it.
        image?.let {
            dragImage?.setImageBitmap(image)
            pt?.let {
                // The point is changed in place, from global screen coordinates to this fragment's
                // view coordinates.
                it.x -= getGlobalLeft()
                it.y -= getViewTopOffset()

                dragImage?.x = it.x
                dragImage?.y = it.y
                dragImage?.visibility = View.VISIBLE
                dragImage?.invalidate()
            }
        }
    }
}
