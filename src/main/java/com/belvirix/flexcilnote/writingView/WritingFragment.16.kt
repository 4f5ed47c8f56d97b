package com.belvirix.flexcilnote.writingView

import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import app.audio.PlaybackControls
import app.ui.callbacks.ActionListener
import com.belvirix.flexcilnote.recording.RecordingToolbarSetLayout
import com.belvirix.flexcilnote.writingView.gesture.GestureConnectorView
import com.belvirix.flexcilnote.writingView.toolbar.WritingToolbarLayout
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import com.belvirix.flexcilnote.writingView.writingContent.AudioPlayerUIContainer
import com.belvirix.flexcilnote.writingView.writingContent.HenaDrawingSurfaceView
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteContainerLayout
import app.control.DrawingResources
import app.control.ViewMetrics
import app.document.core.TextCallback
import app.drawing3.StrokeRenderer
import app.editing.TextBoxEditText
import app.editing.TextBoxEditorManager
import app.editing.TextBoxEditorManager.TextBoxEditorCallback
import geometry.GeometryUtils
import geometry.HitTestConfig
import pdf.gesture.GestureListener
import app.input.DrawingGestureHandler
import app.input.ModeChangeListener
import app.input.StrokeSampler
import input.ToolSelector.ToolSelectionListener
import app.writing.listeners.ToolListener
import listeners.WritingDataSource
import app.writing.listeners.WritingLayoutRunnable
import app.popup.container.LongPressHelper
import pdf.PdfView.PDFViewListener
import app.render.ConfigWrapperF
import app.render.EmptyWrapper
import app.render.RenderNode
import app.render.TextRenderNode
import app.render.TreeCursor
import scroll.ScrollController
import app.config.SelectionRange
import app.settings.ConfigManager
import app.shape.TextAnnotation
import app.gesture.PointBounds
import app.gesture.SelectionState
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class WritingFragment : Fragment(), DrawingGestureHandler, ToolSelectionListener,
	GestureConnectorView.MovableHitTester, GestureConnectorView.ThreeFingerListener, GestureConnectorView.LongpressHitTester, GestureListener, TextBoxEditorCallback, ActionListener, ModeChangeListener,
	PDFViewListener, StrokeRenderer, ToolListener
{
	@JvmField
	var pdfView: AnnotationPDFView? = null
	@JvmField
	var scrollHandle: ScrollController? = null
	@JvmField
	var gestureState: LongPressHelper? = null
	@JvmField
	var drawingSurfaceView: HenaDrawingSurfaceView? = null
	@JvmField
	var popupNoteContainer: PopupNoteContainerLayout? = null
	@JvmField
	var toolbarLayout: WritingToolbarLayout? = null
	@JvmField
	var keyboardOffset: Float = 0f
	@JvmField
	var dataSource: WritingDataSource? = null
	@JvmField
	var playbackControls: PlaybackControls? = null
	@JvmField
	var recordingToolbarLayout: RecordingToolbarSetLayout? = null
	@JvmField
	var audioPlayerContainer: AudioPlayerUIContainer? = null
	@JvmField
	var secondaryPdfView: AnnotationPDFView? = null
	@JvmField
	val strokeSampler: StrokeSampler = StrokeSampler()
	@JvmField
	var lastTouchPoint: PointF = PointF()

	// Returns true when a stylus stroke under a word is turned into a temporary text selection on
	// the secondary PDF view. It returns false when that view is absent or nothing matched.
	override fun recognizeAnnotationUnderline(trajectory: PointBounds): Boolean
	{
		val cv = this.secondaryPdfView ?: return false
		var recognized = false

		// stylus path to pdf page relative coordinates and node
		val converted = cv.convertToPageCoordinates(trajectory)
		if (converted != null) {
			val pageIndex = converted.first
			val treeResult = cv.getPageResult(pageIndex!!)
			if (treeResult != null) {
				val tree = treeResult.rootNode
				val pageTraj = converted.second!!
				val treeBounds = RectF(tree.bounds)

				val hitRects: MutableList<RenderNode> = mutableListOf()

				// Node bounds are page relative. Every rect is shifted by the trajectory origin so
				// that it can be compared with the stroke points in the same space.
				val p0 = PointF(pageTraj.bounds.left, pageTraj.bounds.top)
				val strokeBounds = pageTraj.calculateBounds()
				val points = pageTraj.points
				var sumX = 0f
				var sumY = 0f
				for (point in points) {
					sumX += point.x
					sumY += point.y
				}
				// This is the mean of the stroke points, not the centre of its bounds. With no
				// points it is NaN, and no rectangle will then contain it.
				val centerPoint = PointF(sumX / points.size, sumY / points.size)

				var cln: RenderNode? = null
				var trl: RenderNode? = null

				// annotation underline check: find the word whose underline area holds the stroke
				TopLoop@ for (it in tree.children) {
					val marginX = HitTestConfig.marginX
					val marginY = HitTestConfig.marginY
					val tr = RectF(it.bounds)
					tr.offset(p0.x, p0.y)
					tr.inset(-marginX, -marginY)

					// The edges are normalised so that containment works even if an offset or
					// negative inset flips left/right or top/bottom.
					val blockRect = RectF(min(tr.left, tr.right), min(tr.top, tr.bottom),
						max(tr.left, tr.right), max(tr.top, tr.bottom))
					if (!blockRect.contains(centerPoint.x, centerPoint.y))
						continue

					LineLoop@ for (it2 in it.children) {
						val tr2 = RectF(it2.bounds)
						tr2.offset(p0.x, p0.y)
						tr2.inset(-marginX, -marginY)

						val lineRect = RectF(min(tr2.left, tr2.right), min(tr2.top, tr2.bottom),
							max(tr2.left, tr2.right), max(tr2.top, tr2.bottom))
						if (!lineRect.contains(centerPoint.x, centerPoint.y))
							continue

						LineLoop2@ for (it3 in it2.children) {

							if (!GeometryUtils.intersectsRect(treeBounds, RectF(it3.bounds)))
								continue@LineLoop2

							val RIGHT_PADDING = HitTestConfig.underlineMarginX
							val BRUSH_STROKE_THICKNESS = it3.bounds.height() * 0.5F

							val highlightRect = RectF(it3.bounds)

							highlightRect.offset(p0.x, p0.y)
							highlightRect.inset(-RIGHT_PADDING, 0f)
							// The underline zone starts a quarter of the word height below the
							// word top and extends half the word height further down. For a word
							// of height 40, it is shifted down by 10 and its bottom grows by 20,
							// with the sides widened by the underline margin.
							highlightRect.offset(0f, it3.bounds.height() * 0.25F)
							highlightRect.bottom += BRUSH_STROKE_THICKNESS

							if (GeometryUtils.containsPoint(centerPoint, highlightRect)) {
								val tr3 = RectF(strokeBounds)
								// The stroke box is shrunk by 10% of its size on each side before
								// the containment test. This lets the ends of a slightly
								// overshooting stroke fall outside the zone; a 100-wide stroke is
								// checked as 80 wide.
								tr3.inset(strokeBounds.width() * 0.1F, strokeBounds.height() * 0.1F)

								if (GeometryUtils.containsRect(highlightRect, tr3)) {
									trl = it3
									cln = it2

									// Leaving all three loops keeps the matched word and its line
									// together. Without the labeled break, the line assignment
									// after the inner loop would overwrite the line that was
									// matched.
									break@TopLoop
								}
							}
						}

						cln = it2
					}
				}

				// get text nodes covered by the stroke
				val result: SelectionState?
				val wordNode = trl
				if (wordNode != null) {
					var unionBounds: RectF? = null
					var emptyNode: EmptyWrapper? = null
					for (it in wordNode.children) {
						val left = strokeBounds.left
						// Only horizontal extent matters here. Both the stroke and the node are
						// flattened to a band from 0 to 1 on y, so vertical offset never affects
						// the overlap test.
						val RAYf = RectF(left, 0f, strokeBounds.width() + left, 1f)

						val nodeBounds = RectF(it.bounds)
						nodeBounds.offset(p0.x, p0.y)
						val tr3 = RectF(nodeBounds.left, 0f, nodeBounds.width() + nodeBounds.left, 1f)

						// An empty node is remembered but never added to the hits. Any later hit
						// clears it.
						if (it is EmptyWrapper) {
							emptyNode = it
							continue
						}
						if (it !is TextRenderNode || !GeometryUtils.intersectsRect(RAYf, tr3))
							continue

						val RAY3f = RectF()
						RAY3f.setIntersect(tr3, RAYf)

						// at least half of the node width must be covered
						if (abs(tr3.width() / 2) <= abs(RAY3f.width())) {
							if (emptyNode != null)
								emptyNode = null

							hitRects.add(it)

							if (unionBounds == null)
								unionBounds = RectF(nodeBounds)
							else
								unionBounds.union(nodeBounds)
						}
					}

					// create the word selection
					if (hitRects.size > 0)
					{
						result = SelectionState()

						val firstObj = SelectionRange(
							TreeCursor(hitRects.first(), TreeCursor.Location2.startOfObject),
							TreeCursor(hitRects.last(), TreeCursor.Location2.endOfObject)
						)

						result.style = firstObj

						val lineWrapper = cln as? ConfigWrapperF

						result.bounds = RectF(unionBounds)
					}
					else
					{
						result = null
					}
				} else {
					result = null
				}

				if (result != null)
				{
					result.pageIndex = pageIndex

					// add temp annotation data
					cv.addMultipleWordSelection(TextAnnotation(result.pageIndex, result.style, result.bounds), "recognizeAnnotationUnderline")

					recognized = true
				}
			}
		}

		// The ink stroke that formed the underline is dropped only when a selection was created.
		// Otherwise it stays as a normal drawing.
		if (recognized) {
			drawingSurfaceView?.cancelCurrentStroke("recognizeAnnotationUnderline")
			onAnnotationChanged()
		}
		return recognized
	}

	// In one-page flip within two-page mode, the index comes from the left and right pages.
	// Otherwise it is the first displayed page, or null when no view or page is shown.
	fun getCurrentPageIndex(): Int?
	{
		val currentPdfView = pdfView

		if (currentPdfView?.applyOnePageFlipInTwoPage == true)
			return currentPdfView.toIndex(currentPdfView.leftPage, currentPdfView.rightPage)
		else
			return currentPdfView?.displayPageIndexes?.firstOrNull()
	}

	// Resets scrolling and pushes the current text box style to the data source. The style is null
	// if no editor or style exists. Nothing happens when updateUI is false.
	fun updateJstyleForPage(updateUI: Boolean)
	{
		if (updateUI == false)
			return

		scrollHandle?.reset()

		if (TextBoxEditorManager.isEditing == true)
		{
			val ds = dataSource
			if (ds != null)
			{
				val editor = TextBoxEditorManager.currentEditor.get()
				val jstyle = editor?.jstyle
				val styleInfo = if (editor != null && jstyle != null)
				{
					val pageWidth = editor.pageWidth
					val temp = TextBoxEditorManager.EditStyleInfo(jstyle, pageWidth)
					temp
					}else null

				ds.setOnClick(styleInfo)
			}
		}
	}
	override fun getVisiblePopupNote(): PopupNoteContainerLayout? {
		val container = this.popupNoteContainer
		return when {
			container == null -> null
			container.visibility == View.VISIBLE -> container
			else -> null
		}
	}

	override fun onSelectionRectChanged(editText: TextBoxEditText?, rcFocused: Rect)
	{
		if (editText == null)
		{
			return
		}

		// When the toolbar is absent, the pen toolbar height from the metrics is used instead.
		val toolbarHeight = this.toolbarLayout?.height ?: ViewMetrics.pentoolbarHeight.toInt()
		val lineHeight = editText.lineHeight
		val pdfView = editText.parentPDFView ?: return

		val pageIndex = dataSource?.currentPage ?: return

		// screen rect
		val rc = ViewMetrics.getRootRect(editText)
		val pageRect = ViewMetrics.getRectInWritingView(pdfView)

		val rc2 = Rect(rc.left + rcFocused.left, rc.top + rcFocused.top,
			rc.left + rcFocused.right, rc.top + rcFocused.bottom)

		val bottomToolbarHeight = ViewMetrics.screenSize.height - pageIndex +
			DrawingResources.editTextLayoutHeight

		var tempKeyboardOffset = getViewTopOffset() + (rc2.bottom - bottomToolbarHeight).toInt()
		if( ConfigManager.viewerSettings.isAutoFit || ConfigManager.viewerSettings.isFixedPage){
			tempKeyboardOffset += DrawingResources.editTextLayoutHeight.toInt()
		}

		// Scrolling is skipped if the screen cannot fit the edit box plus two lines above the
		// toolbar. Chasing the caret there would not succeed.
		val availableHeight = ViewMetrics.screenSize.height - toolbarHeight
		if (availableHeight < editText.lineHeight * 2 + editText.height)
		{
			return
		}

		var scrolled: Boolean

		// --- Y scrolling ---
		if (tempKeyboardOffset > 0)
		{
			val d = pdfView.scrollByY(tempKeyboardOffset)
			scrolled = d.first == true

			val real = d.second
			if (real != 0) {
				Log.d("KEYBOARD", "scroll bottom")
				if (pageIndex != 0) {
					// The distance actually scrolled is added to the stored keyboard offset, so
					// later layout can undo it. This is skipped on index 0.
					setKeyboardOffset(real + keyboardOffset)
				}
			}
		}
		else
		{
			val pageTop = pageRect.top
			val topEdge = rc2.top - lineHeight
			if (topEdge >= pageTop) {
				scrolled = false
			} else {
				val d = pdfView.scrollByY(topEdge - pageTop)
				scrolled = d.first == true

				val real = d.second
				if (real != 0) {
					Log.d("KEYBOARD", "scroll top")
					if (pageIndex != 0) {
						setKeyboardOffset(real + keyboardOffset)
					}
				}
			}
		}

		// --- X scrolling ---
		val rightEdge = lineHeight * 2 + rc2.right
		val pageLeft = pageRect.left
		val dx = rightEdge - (pageRect.width() + pageLeft)
		if (dx > 0)
		{
			if (pdfView.scrollByX(dx).first == true) scrolled = true
		}
		else
		{
			val leftEdge = rc2.left - lineHeight
			if (leftEdge < pageLeft && pdfView.scrollByX(leftEdge - pageLeft).first == true) scrolled = true
		}
		// The view is redrawn once, after both axes have been handled, and only if either one
		// moved.
		if (scrolled == true)
			pdfView.invalidateView()
	}

	override fun onPressReleased(point: PointF) {
		val longPressHelper = this.gestureState ?: return
		// The relayout is posted only when the long press had reached the vibrating state.
		if (longPressHelper.vibrating) {
			view?.post(WritingLayoutRunnable(this, 1))
		}
	}

	inner class PdfViewListener : AnnotationPDFView.Callback2
	{
		override fun onAction()
		{
			layoutSplitPopupNote(false)
		}
	}
	inner class ItemChangeListener : TextCallback
	{
		override fun onFirst(id : String)
		{
			refreshToolbarLayout(false)
		}

		override fun onSecond(id : String)
		{
			refreshToolbarLayout(false)
		}


	}

	// Returns 0 when the fragment has no view, since the rect then stays empty.
	fun getGlobalLeft(): Int {
		val rect = Rect()
		view?.getGlobalVisibleRect(rect)
		return rect.left
	}
}
