package app.writing.listeners

import android.graphics.Point
import android.view.View
import android.widget.Toast
import app.audio.AudioPlayer
import app.control.ViewMetrics
import app.document.core.DocumentManager
import app.drawing.model.DocumentRegistry
import app.settings.ConfigManager
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.writingView.WritingFragment
import app.cloudsync.WritingHost
import kotlin.jvm.internal.Ref
import writing.pen.PenManager
import writing.pen.ToolState

class WritingLayoutRunnable(private val fragment: WritingFragment, private val mode: Int) : Runnable {
    override fun run() {
        when (this.mode) {
            0 -> {
                // The divider and overlay must exist here, because !! throws if either is null.
                // The popup container may be absent.
                val keyboardDivider = this.fragment.dividerView!!
                keyboardDivider.visibility = View.GONE
                val overlayView = this.fragment.overlayView!!
                overlayView.visibility = View.GONE
                val popup = this.fragment.popupNoteContainer
                if (popup != null) {
                    popup.visibility = View.GONE
                }
                this.fragment.updateAnnotationView(null)
            }
            1 -> {
                val fragment = this.fragment
                val container = fragment.popupNoteContainer
                val key = container?.currentDocKey

                // check copyright allowance
                var cannotOpenCopyright = false
                if (key != null) {
                    val item = androidx.activity.ActivityUtils.findFileItem(DocumentManager.instance, key, "docKey", key)
                    // The safe-call test is also true for a null item, so the explicit null check
                    // keeps load() to an existing item that is not yet loaded.
                    if (item?.isLoaded() != true && item != null) {
                        item.load()
                    }
                    val info = item?.document
                    val copyrightMessage = info?.copyright
                    if (copyrightMessage != null) {
                        cannotOpenCopyright = !DocumentRegistry.isAllowed(copyrightMessage)
                    }
                }

                // The Ref holders let the posted paste task receive results computed here.
                // canPaste starts false and moveType starts at 1, so a bottom-area drop passes
                // those defaults.
                val canPaste = Ref.BooleanRef()
                val moveType = Ref.IntRef()
                moveType.element = 1

                val rectDocLocation = android.graphics.Rect()
                val docTabListView = fragment.docTabList
                docTabListView?.getHitRect(rectDocLocation)

                val rectGhostImage = android.graphics.Rect()
                val imageViewDragImage = fragment.docTabDragImage
                imageViewDragImage?.getGlobalVisibleRect(rectGhostImage)
                val ghostCenter = Point(rectGhostImage.centerX(), rectGhostImage.centerY())

                var pastePopupVisible = false
                // Drop areas are checked only when the ghost's center lies more than
                // toolbarMinHeight below the tab list's bottom. For example, with a bottom of 120
                // and a minimum height of 56, the center's y must exceed 176.
                if (rectDocLocation.bottom + ViewMetrics.toolbarMinHeight < ghostCenter.y) {
                    // 3 Areas
                    val bottomPopup = fragment.dropHereBottomPopup
                    val bottomGuideRect = bottomPopup?.guideDisplayRect

                    val rightPopup = fragment.dropHereRightPopup
                    val rightGuideRect = rightPopup?.guideDisplayRect

                    val leftPopup = fragment.dropHereLeftPopup
                    val leftGuideRect = leftPopup?.guideDisplayRect

                    // ghost image bounds, trimmed by 70px on one side for each side area
                    val rightDetectRect = android.graphics.Rect(
                        rectGhostImage.left,
                        rectGhostImage.top,
                        rectGhostImage.right - 70,
                        rectGhostImage.bottom
                    )
                    val leftDetectRect = android.graphics.Rect(
                        rectGhostImage.left + 70,
                        rectGhostImage.top,
                        rectGhostImage.right,
                        rectGhostImage.bottom
                    )

                    // The areas are tried in the order bottom, right, left, and the first match
                    // wins. A bottom match only sets the popup container's split mode from the
                    // current tool type and leaves canPaste false.
                    val bottomPopVisible = this.fragment.dropHereBottomPopup?.visibility == View.VISIBLE
                    if (bottomPopVisible && bottomGuideRect?.contains(ghostCenter.x, ghostCenter.y) == true) {
                        this.fragment.popupNoteContainer?.setBeforePopupSplitPopupMode(ConfigManager.toolSettings.getToolType())
                        pastePopupVisible = true
                    } else {
                        val rightPopVisible = this.fragment.dropHereRightPopup?.visibility == View.VISIBLE
                        // Rect.intersect also shrinks rightGuideRect to the overlap when it
                        // returns true. For a ghost spanning x 100 to 300, the detect rect spans
                        // 100 to 230, so the guide must reach left of x 230 to match.
                        if (rightPopVisible && rightGuideRect?.intersect(rightDetectRect) == true) {
                            moveType.element = 1
                            canPaste.element = true
                            pastePopupVisible = true
                        } else {
                            val leftPopVisible = this.fragment.dropHereLeftPopup?.visibility == View.VISIBLE
                            if (leftPopVisible && leftGuideRect?.intersect(leftDetectRect) == true) {
                                // A left-side drop uses moveType 0 and a right-side drop uses 1.
                                // Both set canPaste.
                                moveType.element = 0
                                canPaste.element = true
                                pastePopupVisible = true
                            }
                        }
                    }
                }

                // Hide all overlay popups
                this.fragment.dropHereBottomPopup?.visibility = View.GONE
                // All three guides are hidden whatever the outcome, including when no area
                // matched.
                this.fragment.dropHereRightPopup?.visibility = View.GONE
                this.fragment.dropHereLeftPopup?.visibility = View.GONE

                if (cannotOpenCopyright) {
                    val view = this.fragment.view
                    view?.post(WritingTaskRunnable(this.fragment, 1))
                } else if (pastePopupVisible) {
                    val view2 = this.fragment.view
                    // The paste task receives the two Ref holders and reads the final canPaste and
                    // moveType.
                    view2?.post(androidx.emoji2.text.NoteTaskRunnable(8, this.fragment, canPaste, moveType))
                }

                // Clear drag image state
                this.fragment.docTabDragImage?.setImageBitmap(null)
                this.fragment.cachedBitmap = null
                this.fragment.docTabDragImage?.visibility = View.GONE
                this.fragment.popupNoteContainer?.setTitleBarDimmed(false)
                this.fragment.gestureState = null
                this.fragment.popupNoteContainer?.setLongPressMode(false)
                this.fragment.clearSelections()
            }
            2 -> {
                val fragment2 = this.fragment
                // One query sets the same flag on both the main and popup PDF views, so the two
                // cannot disagree.
                val audioPlay = AudioPlayer.hasActiveController()
                val outerPdf = fragment2.pdfView
                if (outerPdf != null) {
                    outerPdf.setAudioPlayingMode(audioPlay)
                }
                val innerPdf = fragment2.popupNotePdfView
                if (innerPdf != null) {
                    innerPdf.setAudioPlayingMode(audioPlay)
                }
            }
            3 -> {
                val fragment3 = this.fragment
                val pdfView = fragment3.pdfView
                if (pdfView != null) {
                    // The animating flag is cleared before the invalidate, so the redraw tagged
                    // "layoutAnimation" runs with the animation already marked as finished.
                    pdfView.setIsLayoutAnimating(false)
                }
                val pdfView2 = fragment3.pdfView
                if (pdfView2 != null) {
                    pdfView2.invalidateContent("layoutAnimation")
                }
            }
            4 -> {
                this.fragment.editEnded = false
            }
            5 -> {
                val fragment5 = this.fragment
                // The popup note container is refreshed only while the popup note is visible. The
                // main PDF view's pages are always updated.
                fragment5.view?.requestLayout()
                if (fragment5.isPopupNoteVisible) {
                    fragment5.popupNoteContainer?.refreshLayout()
                }
                fragment5.pdfView?.updatePageViews("onUpdateStatusNavBar")
            }
            6 -> {
                this.fragment.floatingToolContainer?.visibility = View.VISIBLE
            }
            7 -> {
                val pdfView = this.fragment.pdfView
                // A destroyed view has no pages left to draw again.
                if (pdfView != null && !pdfView.isDestroyed) {
                    pdfView.release()
                }
            }
            8 -> {
                Toast.makeText(this.fragment.context, R.string.nopermission_cannotopen_copyright_document, Toast.LENGTH_SHORT).show()
            }
            9 -> {
                Toast.makeText(this.fragment.context, R.string.nopermission_cannotopen_copyright_document, Toast.LENGTH_SHORT).show()
            }
            10 -> {
                // When the lasso, insert, eraser, laser or shape tool is active, the pen at the
                // active index is selected first. Then the mode flips: gesture mode on leads to
                // togglePenMode, and otherwise toggleGestureMode runs.
                if (PenManager.isLasoMode() || PenManager.isInsertMode() || PenManager.isEraserMode() || PenManager.isLaserMode() || PenManager.isShapeMode()) {
                    val activeIndex = ToolState.getActiveIndex()
                    PenManager.selectPen(activeIndex, true)
                }
                if (ConfigManager.isGestureMode()) {
                    this.fragment.togglePenMode()
                } else {
                    this.fragment.toggleGestureMode()
                }
            }
            else -> {
                val fragment8 = this.fragment
                val context = fragment8.context
                // Sync starts only when the fragment's context implements WritingHost. Otherwise
                // nothing happens, including when the context is null.
                val writingHost = if (context is WritingHost) context else null
                if (writingHost != null) {
                    writingHost.startSync("Writing onToolbarIcon", false, SyncCompletionCallback(fragment8))
                }
            }
        }
    }
}
