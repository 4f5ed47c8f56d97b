package com.belvirix.flexcilnote.writingView

import android.graphics.PointF
import android.graphics.RectF
import android.util.SizeF
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.activity.b_2
import androidx.fragment.app.Fragment
import app.shape.TextAnnotation
import app.audio.AudioPlayer
import app.audio.PlaybackControls
import app.ui.callbacks.ActionListener
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.recording.RecordingToolbarSetLayout
import com.belvirix.flexcilnote.writingView.gesture.GestureConnectorView
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import com.belvirix.flexcilnote.writingView.writingContent.AudioPlayerUIContainer
import com.belvirix.flexcilnote.writingView.writingContent.HenaDrawingSurfaceView
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteContainerLayout
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteGripperHandle
import display.ViewMode
import app.document.core.TextCallback
import app.drawing3.StrokeRenderer
import app.editing.TextBoxEditorManager
import geometry.CryptoHelper
import geometry.GeometryUtils
import pdf.gesture.GestureListener
import app.input.DrawingGestureHandler
import app.input.ModeChangeListener
import input.ToolSelector
import kotlin.math.sqrt
import app.writing.listeners.ToolListener
import app.writing.listeners.WritingLayoutRunnable
import app.writing.listeners.WritingViewCallbacks
import pageindex.PageIndexCache
import pageindex.PageIndexEntry
import app.pagestore.PageModel
import app.gesture.GestureClassifier
import app.gesture.PointBounds
import app.gesture.SelectionState
import app.render.DefaultWrapper
import render.ObjectNode
import app.render.RenderNode
import app.render.TreeCursor
import app.annotation.selection.AnnotationSelectionView
import app.annotation.selection.SelectionBox
import app.settings.ConfigManager
import app.config.SelectionRange
import undo.ChangeObjectOrderCommand
import util.ArrayUtils
import util.DocumentMapper
import util.ListUtils
import viewer.PdfView

/**
 * Hosts the writing screen: routes gesture, tool, editor and PDF view callbacks to the main and
 * secondary annotation views, and lays out the split popup note.
 */
class WritingFragment
    : Fragment(), DrawingGestureHandler, ToolSelector.ToolSelectionListener, GestureConnectorView.MovableHitTester, GestureConnectorView.ThreeFingerListener, GestureConnectorView.LongpressHitTester, GestureListener, TextBoxEditorManager.EditorCallbacks, ActionListener, ModeChangeListener, PdfView.PDFViewListener, StrokeRenderer, ToolListener {

    var active = false
    var dataSource: WritingViewCallbacks? = null

    var toolbarController: PlaybackControls? = null
    var recordingToolbar: RecordingToolbarSetLayout? = null
    var audioPlayerContainer: AudioPlayerUIContainer? = null
    var contentView: View? = null

    var pdfView: AnnotationPDFView? = null
    var secondaryPdfView: AnnotationPDFView? = null

    var leftToolButton: ImageButton? = null

    lateinit var pendingPinchScale: Pair<Float, Float>

    var dividerView: View? = null
    var overlayView: View? = null
    var bottomDividerView: View? = null
    var gripperHandle: PopupNoteGripperHandle? = null
    var drawingSurface: HenaDrawingSurfaceView? = null
    var popupNoteContainer: PopupNoteContainerLayout? = null
    var actionButton: ImageButton? = null

    override fun onIndexChanged(index: Int?) {
        applyIndexChange(index)
    }

    // Returns true only when the stroke closes on itself and selects text on a page of
    // secondaryPdfView; with no secondary view nothing is recognized.
    override fun recognizeClosedCurve(trajectory: PointBounds): Boolean {
        val pdf = secondaryPdfView ?: return false
        val trajectory2 = trajectory.points

        GestureClassifier.buildGrid(trajectory2)
        // A stroke counts as closed when the areas around its first and last points overlap
        var passes = false
        // Strokes with fewer than 10 points are never treated as closed, so short flicks cannot
        // trigger a selection.
        if (trajectory2.size >= 10) {
            val firstPoint = trajectory.getFirstPoint()
            val lastPoint = trajectory.getLastPoint()
            val normalGripperSize = CryptoHelper.paddingTiny
            val supportSize = RectF(0f, 0f, normalGripperSize, normalGripperSize)

            val firstRect = GestureClassifier.rectCenteredAt(firstPoint, supportSize)
            val lastRect = GestureClassifier.rectCenteredAt(lastPoint, supportSize)
            // The second rectangle passed here is built from lastRect's left/top and supportSize's
            // right/bottom, not lastRect's own right/bottom.
            if (firstRect.intersects(lastRect.left, lastRect.top, supportSize.right, supportSize.bottom)) {
                passes = true
            } else {
                // Fallback when the endpoints alone are apart: compare every point in the first
                // quarter of the stroke with every point in the last quarter. With 40 points,
                // points 0–9 are tested against points 30–39, which is 100 rectangle checks.
                val firstPts = ArrayList<PointF>()
                val lastPts = ArrayList<PointF>()
                // Taking a quarter of the size keeps the two lists disjoint, so both always hold
                // exactly this many points and the indexed loops below stay in range.
                val isClosedballs = (trajectory2.size * 0.25f).toInt()
                val pointCount = trajectory2.size
                var index = 0
                while (index < pointCount) {
                    if (index < isClosedballs)
                        firstPts.add(trajectory2[index])
                    else if (index >= trajectory2.size - isClosedballs)
                        lastPts.add(trajectory2[index])
                    ++index
                }
                outer@ for (i in 0 until isClosedballs) {
                    for (j in 0 until isClosedballs) {
                        val firstRect2 = GestureClassifier.rectCenteredAt(firstPts[i], supportSize)
                        val lastRect2 = GestureClassifier.rectCenteredAt(lastPts[j], supportSize)
                        if (firstRect2.intersects(lastRect2.left, lastRect2.top, lastRect2.right, lastRect2.bottom)) {
                            passes = true
                            break@outer
                        }
                    }
                }
            }
        }
        if (!passes) {
            return false
        } else {
            // A null result means the stroke could not be mapped onto any page, and the curve is
            // rejected.
            val pageConvert = pdf.convertToPageCoordinates(trajectory)
            return if (pageConvert == null) {
                false
            } else {
                val pIndex = pageConvert.first as Int
                val trajInPage = pageConvert.second as PointBounds
                val pageResult = pdf.getPageResult(pIndex)
                if (pageResult == null) {
                    false
                } else {
                    val rootNode = pageResult.renderNode
                    val trajBounds = RectF(rootNode.bounds)
                    val itemNodes = ArrayList<RenderNode>()
                    val regionNodes = ArrayList<RenderNode>()
                    val originOffset = trajInPage.bounds
                    val delta = PointF(originOffset.left, originOffset.top)
                    val trajRect = RectF(trajInPage.getBounds())
                    val centerPoint = PointF(trajInPage.getBounds().centerX(), trajInPage.getBounds().centerY())
                    val size = SizeF(trajRect.width(), trajRect.height())
                    var recognized = false
                    var box: SelectionState? = null
                    // A stroke whose bounding-box diagonal is under 3 page units is too small to
                    // enclose text. For example, 2 × 2 gives about 2.83, which is rejected.
                    if (sqrt((size.height * size.height + size.width * size.width).toDouble()).toFloat() < 3f) {
                        recognized = false
                    } else {
                        // Walks three levels of the page tree: top nodes and their children are
                        // used only when their bounds, grown by 10% per side, hold the stroke's
                        // center. Only the third-level items are collected.
                        for (wrapper in rootNode.children) {
                            val insetX = wrapper.bounds.width() * 0.1f
                            val insetY = wrapper.bounds.height() * 0.1f
                            val expanded = RectF(wrapper.bounds)
                            // Node bounds are shifted by the stroke's page origin so that they
                            // share the stroke's coordinate space before any test.
                            expanded.offset(delta.x, delta.y)
                            expanded.inset(-insetX, -insetY)
                            // The min/max rebuild keeps the rectangle ordered before contains(),
                            // which expects left ≤ right and top ≤ bottom.
                            val normalized = RectF(Math.min(expanded.left, expanded.right), Math.min(expanded.top, expanded.bottom),
                                Math.max(expanded.left, expanded.right), Math.max(expanded.top, expanded.bottom)
                            )
                            if (normalized.contains(centerPoint.x, centerPoint.y)) {
                                for (child in wrapper.children) {
                                    val childInsetX = child.bounds.width() * 0.1f
                                    val childInsetY = child.bounds.height() * 0.1f
                                    val childExpanded = RectF(child.bounds)
                                    childExpanded.offset(delta.x, delta.y)
                                    childExpanded.inset(-childInsetX, -childInsetY)
                                    val childNormalized = RectF(Math.min(childExpanded.left, childExpanded.right), Math.min(childExpanded.top, childExpanded.bottom),
                                        Math.max(childExpanded.left, childExpanded.right), Math.max(childExpanded.top, childExpanded.bottom)
                                    )
                                    if (childNormalized.contains(centerPoint.x, centerPoint.y)) {
                                        for (item in child.children) {
                                            if (GeometryUtils.intersectsRect(trajBounds, item.bounds)) {
                                                val itemInsetX = item.bounds.width() * 0.1f
                                                // Vertical growth is 150% of the item height,
                                                // compared with 10% horizontally, so a loop drawn
                                                // well above or below a line still counts as
                                                // enclosing it.
                                                val itemInsetY = item.bounds.height() * 1.5f
                                                val itemExpanded = RectF(item.bounds)
                                                itemExpanded.offset(delta.x, delta.y)
                                                itemExpanded.inset(-itemInsetX, -itemInsetY)
                                                if (GeometryUtils.containsRect(itemExpanded, trajRect)) {
                                                    itemNodes.add(item)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        recognized = false
                        if (itemNodes.size != 0) {
                            var unionRect: RectF? = null
                            for (itemNode in itemNodes) {
                                regionNodes.clear()
                                for (region in itemNode.children) {
                                    // A region counts as enclosed when the stroke holds its core,
                                    // which is the region shrunk by 40% of its width and 25% of
                                    // its height per side. That core is empty on the x axis, so in
                                    // practice only a loose overlap is needed.
                                    val regionInsetX = region.bounds.width() * 0.4f
                                    val regionInsetY = region.bounds.height() * 0.25f
                                    val regionRect = RectF(region.bounds)
                                    regionRect.offset(delta.x, delta.y)
                                    val coreRect = RectF(regionRect)
                                    coreRect.inset(regionInsetX, regionInsetY)
                                    if (GeometryUtils.containsRect(trajRect, coreRect) && region is DefaultWrapper) {
                                        regionNodes.add(region)
                                        // unionRect takes the first region rectangle itself and
                                        // then grows in place. It is never reset between items, so
                                        // it gathers regions from every item examined.
                                        if (unionRect == null) {
                                            unionRect = regionRect
                                        } else {
                                            unionRect.union(regionRect)
                                        }
                                    }
                                }

                                if (regionNodes.size > 0) {
                                    if (regionNodes.size == 1) {
                                        val singleNode = ListUtils.single(regionNodes)
                                        if (singleNode != null) {
                                            // A lone ObjectNode match is skipped rather than
                                            // turned into a text selection.
                                            if (singleNode is ObjectNode) {
                                                continue
                                            }
                                            val singleRect = RectF(singleNode.bounds)
                                            singleRect.offset(delta.x, delta.y)
                                            val singleNormalized = RectF(Math.min(singleRect.left, singleRect.right), Math.min(singleRect.top, singleRect.bottom),
                                                Math.max(singleRect.left, singleRect.right), Math.max(singleRect.top, singleRect.bottom)
                                            )
                                            // When exactly one region matched, the stroke's center
                                            // must also lie inside that region, or the item is
                                            // dropped.
                                            if (!singleNormalized.contains(centerPoint.x, centerPoint.y)) {
                                                regionNodes.clear()
                                                continue
                                            }
                                        }
                                    }

                                    val containsCenter = if (unionRect == null) {
                                        false
                                    } else {
                                        val union = unionRect
                                        val unionNormalized = RectF(Math.min(union.left, union.right), Math.min(union.top, union.bottom),
                                            Math.max(union.left, union.right), Math.max(union.top, union.bottom)
                                        )
                                        unionNormalized.contains(centerPoint.x, centerPoint.y)
                                    }
                                    if (containsCenter) {
                                        val state = SelectionState()
                                        // The selection runs from the start of the first enclosed
                                        // region to the end of the last one, in child order.
                                        state.style = SelectionRange(
                                            TreeCursor(ListUtils.first(regionNodes), TreeCursor.Position.startOfObject),
                                            TreeCursor(ListUtils.last(regionNodes), TreeCursor.Position.endOfObject)
                                        )
                                        state.bounds = if (unionRect == null) RectF() else unionRect
                                        box = state
                                        // The first item whose union holds the stroke's center
                                        // wins, and later items are not examined.
                                        break
                                    }
                                }
                            }
                        }
                    }
                    if (box != null) {
                        box.pageIndex = pIndex
                        pdf.addMultipleWordSelection(
                            TextAnnotation(box.pageIndex, box.style, box.bounds),
                            "recognizeAnnotationClosedCurve"
                        )
                        recognized = true
                    }
                    if (recognized) {
                        // After a successful recognition the drawn lasso is cleared, so it does
                        // not remain as ink.
                        drawingSurface?.clearCanvas("recognizeAnnotationClosedCurve")
                        showSelectionPopup()
                    }
                    recognized
                }
            }
        }
    }

    override fun onRangeChanged(pageIndex: Int, pageIndex1: Int, pageIndex2: Int) {
        showPageSliderGuide(pageIndex, pageIndex1, pageIndex2)
    }

    override fun onScaleAroundPivot(scale: Float, pivot: PointF) {}

    inner class PdfViewListener : AnnotationPDFView.ActionCallback {
        override fun onAction() {
            layoutSplitPopupNote(false)
        }
    }

    inner class ItemChangeListener : TextCallback {
        override fun onFirst(id: String) {
            refreshToolbarLayout(false)
        }

        override fun onSecond(id: String) {
            refreshToolbarLayout(false)
        }
    }

    companion object {

        @JvmStatic
        fun sendObjOdrDirection(fragment: WritingFragment, objOdrDirection: PageModel.Edge) {
            var view: AnnotationPDFView? = null
            val pdf = fragment.pdfView
            if (pdf?.hasSelection() == true) {
                view = fragment.pdfView
            } else {
                val popupPdf = fragment.getPopupNotePdfView()
                if (popupPdf?.hasSelection() == true) {
                    view = fragment.getPopupNotePdfView()
                }
            }
            if (view != null) {
                // Any open text-box editor is detached before the order command runs.
                if (TextBoxEditorManager.isEditing()) {
                    TextBoxEditorManager.detachEditor()
                }
                val selection = view.selectedAnnotation

                if (selection is AnnotationSelectionView) {
                    val objectId = selection.objectId
                    val item = view.pdfDocumentItem
                    if (item != null) {
                        val key = item.getPageKey(objectId)
                        if (key != null) {
                            val annotationData = selection.annotationData
                            // The strings are rebuilt from their characters so the command
                            // receives its own String instances.
                            val originalText = String(annotationData.text.toCharArray())
                            val docKey = view.curDocumentKey
                            val chars = DocumentMapper.toCharList(originalText)
                            val command = ChangeObjectOrderCommand(docKey, chars, objOdrDirection, key)
                            view.performUndoableAction(command)
                        }
                    }
                } else if (selection is SelectionBox) {
                    val objectId = selection.objectId
                    val item = view.pdfDocumentItem
                    if (item != null) {
                        val key = item.getPageKey(objectId)
                        if (key != null) {
                            val selectedObjects = selection.getSelectedObjects()
                            val chars = ArrayList<String>()
                            val iterator = selectedObjects.iterator()

                            while (iterator.hasNext()) {
                                chars.add(String(iterator.next().getText().toCharArray()))
                            }

                            val docKey = view.curDocumentKey
                            val command = ChangeObjectOrderCommand(docKey, chars, objOdrDirection, key)
                            view.performUndoableAction(command)
                        }
                    }
                }
            }
        }

        @JvmStatic
        fun updateAudioPlayingMode(fragment: WritingFragment, z: Boolean) {
            if (z) {
                fragment.view?.post(WritingLayoutRunnable(fragment, 2))
            } else {
                val isActive = AudioPlayer.hasActiveController()
                val pdf = fragment.pdfView
                pdf?.setAudioPlayingMode(isActive)
                fragment.getPopupNotePdfView()?.setAudioPlayingMode(isActive)
            }
        }

        @JvmStatic
        fun forwardToActivity(fragment: WritingFragment, s: String) {
            (fragment.activity as? WritingViewActivity)?.handleForward(s)
        }

        @JvmStatic
        fun isToolAllowed(event: MotionEvent): Boolean {
            val toolType = event.getToolType(0)
            if (ConfigManager.viewerSettings.isFingerTouchDisabled() && toolType == 1) {
                return false
            } else if (ConfigManager.viewerSettings.isPenOnlyMode() && toolType != 3 && toolType != 2 && toolType != 4) {
                return false
            } else {
                return true
            }
        }

        @JvmStatic
        fun buildDocumentPageIndex(annotationPDFView: AnnotationPDFView?) {
            if (annotationPDFView != null) {
                val item = annotationPDFView.pdfDocumentItem ?: return
                val displayPages = annotationPDFView.displayPageIndexes
                // When no pages are displayed, the range falls back to the current page alone.
                val startPage = ArrayUtils.firstOrNull(displayPages) ?: annotationPDFView.currentPage
                val endPage = ArrayUtils.lastOrNull(displayPages) ?: annotationPDFView.currentPage

                // If startPage is greater than endPage, this range is empty and nothing is
                // recorded.
                for (index in startPage..endPage) {
                    val pages = item.pages
                    val page = if (pages != null) ListUtils.getOrNull(index, pages) else null
                    if (page != null) {
                        val documentInfo = item.document
                        if (documentInfo != null) {
                            val attachmentPdfDir = documentInfo.getAttachmentPdfDir()
                            if (attachmentPdfDir != null) {
                                val attachmentPage = page.getAttachmentPage()
                                if (attachmentPage != null) {
                                    val filePath = attachmentPage.getFile()
                                    if (filePath != null) {
                                        val docKey = b_2.k(arrayOf<Any>(attachmentPdfDir, filePath), 2, "%s/%s", "format(...)")
                                        val fileLocation = page.getAttachmentPage()
                                        if (fileLocation != null) {
                                            val attachmentIndex = fileLocation.getIndex()
                                            val indexEntry = if (PageIndexCache.entries.containsKey(docKey)) {
                                                PageIndexCache.entries[docKey]
                                            } else {
                                                val entry = PageIndexEntry(docKey)
                                                PageIndexCache.entries[String(docKey.toCharArray())] = entry
                                                entry
                                            }
                                            if (indexEntry != null) {
                                                val pagesList = indexEntry.pages
                                                if (!pagesList.contains(attachmentIndex)) {
                                                    pagesList.add(attachmentIndex)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        @JvmStatic
        fun clearDocumentCache(docKey: String) {
            val fileTaskHandler = SaveManager.fileTaskHandler
            fileTaskHandler?.queueCachedThumbnailSave(docKey)
        }
    }

    // UI Layout/Setup
    fun layoutSplitPopupNote(force: Boolean) {
        if (!isSplitPopupMode()) return
        try {
            val divider = dividerView
            val isSplitVisible = divider?.visibility == View.VISIBLE
            val popup = popupNoteContainer ?: return
            val overlay = bottomDividerView ?: return
            // Both views are force-unwrapped, so the one chosen must exist at this point. A null
            // here ends in the catch below, and the layout is left unchanged.
            val targetView = if (isSplitVisible) dividerView!! else overlayView!!
            val viewWidth = requireView().width
            val targetLayout = targetView.layoutParams as LinearLayout.LayoutParams
            val overlayParams = popup.layoutParams as FrameLayout.LayoutParams
            val gripWidth = resources.getDimension(R.dimen.writing_split_popupnote_gripper_width) / 2f
            // The popup starts below the pen toolbar unless the view mode is full screen.
            val targetY = when (ConfigManager.getLaserMode()) {
                ViewMode.FULL -> 0.0f
                ViewMode.SIMPLY, ViewMode.MEDIUM -> resources.getDimension(R.dimen.writing_pentoolbar_height)
            }
            popup.y = targetY
            if (isSplitVisible) {
                if (!force) {
                    val targetWidth = popup.splitPopupSize.width
                    // The gripper straddles the popup's edge by half its width, so it sits centred
                    // on the boundary.
                    gripperHandle!!.x = (viewWidth - targetWidth).toFloat() - gripWidth
                    popup.x = (viewWidth - targetWidth).toFloat()
                    overlayParams.width = targetWidth.toInt()
                    overlayParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                    targetLayout.width = overlayParams.width
                    targetLayout.height = ViewGroup.LayoutParams.MATCH_PARENT
                } else {
                    targetView.x = viewWidth.toFloat() - popup.width
                    popup.x = overlay.x
                    overlayParams.width = overlay.width
                    targetLayout.width = overlay.width
                }
            } else {
                if (!force) {
                    val targetWidth = popup.splitPopupSize.width
                    gripperHandle!!.x = targetWidth.toFloat() - gripWidth
                    overlayParams.width = targetWidth.toInt()
                    overlayParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                    targetLayout.width = overlayParams.width
                    targetLayout.height = ViewGroup.LayoutParams.MATCH_PARENT
                } else {
                    overlayParams.width = overlay.width
                    targetLayout.width = overlay.width
                }
                popup.x = 0f
            }
            // New params are assigned instead of mutating the old ones, so the parent sees a
            // change and lays the view out again.
            targetView.layoutParams = LinearLayout.LayoutParams(targetLayout.width, targetLayout.height)
            targetView.requestLayout()
            overlay.visibility = View.GONE
            val config = ConfigManager.toolSettings
            // The final width is saved so the next non-forced layout uses the same size.
            config.setSplitPopupSize(SizeF(overlayParams.width.toFloat(), overlayParams.height.toFloat()))
            // The popup's params are applied on the next frame, after the divider's relayout has
            // been requested.
            view?.post { popup.layoutParams = overlayParams }
            clearSelections()
        } catch (_: Exception) {
        }
    }

    fun isPopupNoteVisible(): Boolean {
        val popup = popupNoteContainer
        return popup != null && popup.visibility == View.VISIBLE
    }

}
