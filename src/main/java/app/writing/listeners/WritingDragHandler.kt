/*
 * Reacts to document-tab drag events from the fragment's tab list. It shows a bitmap copy of the
 * dragged tab as a floating image, and shows or highlights the drop-here popups or the popup-note
 * drop guide while the image is below the tab bar. On release it either refuses the document,
 * opens it in the popup note (optionally as a split), or slides the image back. All shared state
 * lives in the wrapped fragment: docTabDragImage, the three drop-here popups and
 * popupNoteContainer. onTabDragStarted fills and places the image that later callbacks measure
 * with getGlobalVisibleRect, and any index change writes the tab order back to RecentDocuments.
 */
package app.writing.listeners

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.Rect
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.activity.ActivityUtils
import app.control.ViewMetrics
import app.doctab.DocTabDragCallback
import app.document.core.DocumentManager
import app.document.core.RecentDocuments
import app.drawing.model.DocumentRegistry
import app.settings.ConfigManager
import app.filemanager.option.PopupDisplayMode
import com.belvirix.flexcilnote.writingView.WritingFragment

/**
 * Keeps no state of its own; every decision is read fresh from the fragment's views on each
 * callback, so a null view at any step simply skips that step.
 */
class WritingDragHandler(@JvmField val fragment: WritingFragment) : DocTabDragCallback {

    override fun onTabDragStarted() {
        val tabList = fragment.docTabList
        // Snapshot the dragged tab into a bitmap for the floating drag image
        var result: Bitmap? = null
        val overlayView = tabList?.dragItem?.overlayView
        if (overlayView != null) {
            val width = overlayView.getWidth()
            val height = overlayView.getHeight()
            // Bitmap.createBitmap throws for a zero width or height, so an overlay that is not yet
            // laid out yields no bitmap and the whole image placement below is skipped.
            if (width != 0 && height != 0) {
                result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                overlayView.draw(Canvas(result))
            }
        }
        if (result != null) {
            val imageView = fragment.docTabDragImage
            if (imageView != null) {
                imageView.setImageBitmap(result)
            }
            val drawnPos = fragment.docTabList?.getDraggingViewPos()
            if (drawnPos != null) {
                // Subtracting the fragment's global left and top offset turns the dragged tab
                // position into the fragment's own coordinates; a tab at x=500 in a fragment
                // starting at 120 puts the image at x=380.
                drawnPos.x -= fragment.getGlobalLeft()
                drawnPos.y -= fragment.getViewTopOffset()
                val imageView2 = fragment.docTabDragImage
                if (imageView2 != null) {
                    imageView2.setX(drawnPos.x)
                }
                val imageView3 = fragment.docTabDragImage
                if (imageView3 != null) {
                    imageView3.setY(drawnPos.y)
                }
                val imageView4 = fragment.docTabDragImage
                if (imageView4 != null) {
                    imageView4.setVisibility(View.VISIBLE)
                }
                val imageView5 = fragment.docTabDragImage
                if (imageView5 != null) {
                    imageView5.invalidate()
                }
            }
        }
        val key = fragment.docTabList?.getDraggingDocKey()
        if (key != null) {
            val file = ActivityUtils.findFileItem(DocumentManager.instance, key, "docKey", key)
            if ((file != null && file.isPdf()) || (file != null && file.isPlanner())) {
                val popup = fragment.getDropHereBottomPopup()
                if (popup != null) {
                    popup.setLockUi(true)
                }
            } else {
                val popup2 = fragment.getDropHereBottomPopup()
                if (popup2 != null) {
                    popup2.setLockUi(false)
                }
            }
        }
        // After the file-type check, the side popups are unlocked and every popup is deactivated,
        // so the drag always starts with no drop zone highlighted.
        val popup5 = fragment.getDropHereRightPopup()
        if (popup5 != null) {
            popup5.setLockUi(false)
        }
        val popup6 = fragment.getDropHereLeftPopup()
        if (popup6 != null) {
            popup6.setLockUi(false)
        }
        val popup9 = fragment.getDropHereBottomPopup()
        // Guarded by key == null so the lock chosen from the file type above is not overwritten.
        if (popup9 != null && key == null) {
            popup9.setLockUi(false)
        }
        val popup10 = fragment.getDropHereBottomPopup()
        if (popup10 != null) {
            // The guide layout is refreshed after the lock state is final and before all popups
            // are deactivated.
            popup10.updateGuideLayout()
        }
        val popup11 = fragment.getDropHereBottomPopup()
        if (popup11 != null) {
            popup11.setActivateUI(false)
        }
        val popup12 = fragment.getDropHereRightPopup()
        if (popup12 != null) {
            popup12.setActivateUI(false)
        }
        val popup13 = fragment.getDropHereLeftPopup()
        if (popup13 != null) {
            popup13.setActivateUI(false)
        }
    }

    /**
     * Re-syncs the floating image with the dragged tab and only updates drop hints; nothing is
     * opened here.
     */
    override fun onTabDragEnded() {
        val tabList = fragment.docTabList
        if (tabList == null) return
        val drawnPos = tabList.getDraggingViewPos()
        val iv = fragment.docTabDragImage
        // Without a position or an image there is nothing to place or measure, so the popups keep
        // their current state.
        if (drawnPos == null || iv == null) return

        drawnPos.x -= fragment.getGlobalLeft()
        drawnPos.y -= fragment.getViewTopOffset()
        iv.setX(drawnPos.x)
        iv.setY(drawnPos.y)
        iv.invalidate()

        val drawnRect = Rect()
        iv.getGlobalVisibleRect(drawnRect)
        val rect = Rect()
        // getHitRect gives the tab list bounds in its parent; the image counts as past the tab bar
        // only when its y exceeds that bottom plus the toolbar minimum height, for example 80 + 56
        // = 136.
        tabList.getHitRect(rect)

        if (fragment.isPopupNoteVisible()) {
            val topBarHeight = ViewMetrics.toolbarMinHeight
            if ((rect.bottom + topBarHeight).toFloat() < drawnPos.y) {
                val popupRect = Rect()
                val popupContainer = fragment.popupNoteContainer
                if (popupContainer != null) {
                    popupContainer.getGlobalVisibleRect(popupRect)
                }
                // The guide is highlighted only while the image's centre lies inside the popup
                // note's visible rectangle.
                val onPopup = popupRect.contains(drawnRect.centerX(), drawnRect.centerY())
                fragment.popupNoteContainer?.updateDropGuide(onPopup)
            } else {
                fragment.popupNoteContainer?.hideDropGuide()
            }
        } else {
            val topBarHeight = ViewMetrics.toolbarMinHeight
            if ((rect.bottom + topBarHeight).toFloat() < drawnPos.y) {
                fragment.getDropHereBottomPopup()?.setVisibility(View.VISIBLE)
                // In a compact layout only the bottom popup is offered; the side ones are removed
                // from layout.
                fragment.getDropHereRightPopup()?.setVisibility(if (!ViewMetrics.isCompactLayout()) View.VISIBLE else View.GONE)
                fragment.getDropHereLeftPopup()?.setVisibility(if (!ViewMetrics.isCompactLayout()) View.VISIBLE else View.GONE)
                fragment.updateDropHereActivation()
            } else {
                // Back over the tab bar the popups keep their visibility but none is highlighted.
                fragment.getDropHereBottomPopup()?.setActivateUI(false)
                fragment.getDropHereRightPopup()?.setActivateUI(false)
                fragment.getDropHereLeftPopup()?.setActivateUI(false)
            }
        }
    }

    override fun onTabSelected(docKey: String) {
        // Posting defers opening until after the current touch handling; with no fragment view
        // nothing opens.
        fragment.getView()?.post(OpenDocumentTask(docKey, fragment))
    }

    /**
     * Persists a changed tab order and always removes the floating image, releasing its bitmap.
     */
    override fun onTabMoved(fromIndex: Int, toIndex: Int) {
        if (fromIndex != toIndex) {
            val docKeyList = fragment.docTabList?.getDocumentKeyList()
            if (docKeyList != null) {
                RecentDocuments.replaceKeys(docKeyList)
            }
        }
        val imageView = fragment.docTabDragImage
        if (imageView != null) {
            imageView.setImageBitmap(null)
        }
        val imageView2 = fragment.docTabDragImage
        if (imageView2 != null) {
            imageView2.setVisibility(View.GONE)
        }
    }

    /**
     * Decides the outcome of a drop from the image's centre, hides every drop-here popup, then
     * refuses, opens in the popup note, or animates the image.
     */
    override fun onTabDragMoved(x: Float, y: Float, fromIndex: Int, toIndex: Int) {
        var isMoving = true
        var isDropTarget = false
        var isLeftSide = true
        var isSplit = false

        val r = fragment.docTabList
        val draggingDocKey = r?.getDraggingDocKey()

        var isRestricted = false
        if (draggingDocKey != null) {
            val file = ActivityUtils.findFileItem(DocumentManager.instance, draggingDocKey, "docKey", draggingDocKey)
            val document = file?.getDocument()
            val copyright = document?.copyright
            isRestricted = copyright != null && !DocumentRegistry.isRegistered(copyright)
        }

        if (fragment.isPopupNoteVisible()) {
            val popupContainer = fragment.popupNoteContainer
            if (popupContainer != null) {
                popupContainer.hideDropGuide()
            }
            val popupNoteRect = Rect()
            val popupContainer2 = fragment.popupNoteContainer
            if (popupContainer2 != null) {
                popupContainer2.getGlobalVisibleRect(popupNoteRect)
            }
            val drawnRect = Rect()
            val iv = fragment.docTabDragImage
            if (iv != null) {
                iv.getGlobalVisibleRect(drawnRect)
            }
            // While the popup note is visible only the popup itself is a target, so isSplit stays
            // false.
            isDropTarget = popupNoteRect.contains(drawnRect.centerX(), drawnRect.centerY())
        } else {
            val rect = Rect()
            val tabList = fragment.docTabList
            if (tabList != null) {
                tabList.getHitRect(rect)
            }
            val drawnRect = Rect()
            val iv = fragment.docTabDragImage
            if (iv != null) {
                iv.getGlobalVisibleRect(drawnRect)
            }
            val drawnPoint = Point(drawnRect.centerX(), drawnRect.centerY())
            // This check uses the image's centre, whereas onTabDragEnded compares the image's top
            // y against the same threshold.
            if (rect.bottom + ViewMetrics.toolbarMinHeight < drawnPoint.y) {
                val popupBottom = fragment.getDropHereBottomPopup()
                val guideBottom = popupBottom?.getGuideDisplayRect()
                val popupRight = fragment.getDropHereRightPopup()
                val guideRight = popupRight?.getGuideDisplayRect()
                val popupLeft = fragment.getDropHereLeftPopup()
                val guideLeft = popupLeft?.getGuideDisplayRect()

                // Each half drops 70 px from one side: a 200 px image at left 300 gives leftHalf
                // 300..430 and rightHalf 370..500, so the image must reach well into a side guide
                // to count.
                val leftHalf = Rect(drawnRect.left, drawnRect.top, drawnRect.right - 70, drawnRect.bottom)
                val rightHalf = Rect(drawnRect.left + 70, drawnRect.top, drawnRect.right, drawnRect.bottom)

                when {
                    // Conditions are tried in order, so a centre inside the bottom guide wins even
                    // if a side guide also overlaps. Rect.intersect also shrinks the receiver to
                    // the overlap when it returns true.
                    guideBottom != null && guideBottom.contains(drawnPoint.x, drawnPoint.y) -> {
                        // A bottom drop stores floating as the popup display mode and shows the
                        // popup container with animation before the document is posted to it.
                        ConfigManager.setPopupDisplayMode(PopupDisplayMode.FLOATING.getValue())
                        val popupContainer3 = fragment.popupNoteContainer
                        if (popupContainer3 != null) {
                            popupContainer3.setVisibleWithAnimation(true)
                        }
                        isDropTarget = true
                    }
                    (guideRight != null && guideRight.intersect(leftHalf)) -> {
                        isDropTarget = true
                        isSplit = true
                    }
                    (guideLeft != null && guideLeft.intersect(rightHalf)) -> {
                        isDropTarget = true
                        isSplit = true
                        isLeftSide = false
                    }
                    else -> {
                        isDropTarget = false
                    }
                }
            }
        }

        val popupBottom = fragment.getDropHereBottomPopup()
        if (popupBottom != null) {
            popupBottom.setVisibility(View.GONE)
        }
        val popupRight = fragment.getDropHereRightPopup()
        if (popupRight != null) {
            popupRight.setVisibility(View.GONE)
        }
        val popupLeft = fragment.getDropHereLeftPopup()
        if (popupLeft != null) {
            popupLeft.setVisibility(View.GONE)
        }

        if (isRestricted) {
            // The restriction check comes first, so a restricted document is never opened even
            // when dropped on a target.
            fragment.getView()?.post(WritingFragmentTask(fragment, 6))
        } else if (isDropTarget && draggingDocKey != null) {
            // Dropping the document already shown in the popup skips reopening; a split drop still
            // toggles the split, and the image still animates since isMoving stays true.
            if (draggingDocKey != fragment.popupNoteContainer?.getCurrentDocKey()) {
                fragment.docTabList?.dragRecyclerView?.clearDragState()
                val imageView = fragment.docTabDragImage
                if (imageView != null) {
                    imageView.setImageBitmap(null)
                }
                val imageView2 = fragment.docTabDragImage
                if (imageView2 != null) {
                    imageView2.setVisibility(View.GONE)
                }
                val popupContainer = fragment.popupNoteContainer
                if (popupContainer != null) {
                    popupContainer.post(PopupDocumentTask(fragment, draggingDocKey, 1))
                }
                if (isSplit) {
                    // A drop on the right guide (isLeftSide true) selects SPLIT_RIGHT, a drop on
                    // the left guide SPLIT_LEFT.
                    fragment.toggleSplitPopup(if (isLeftSide) PopupDisplayMode.SPLIT_RIGHT.value else PopupDisplayMode.SPLIT_LEFT.value, true, true)
                }
                // The image was already hidden above, so the return animation is skipped.
                isMoving = false
            } else {
                if (isSplit) {
                    fragment.toggleSplitPopup(if (isLeftSide) PopupDisplayMode.SPLIT_RIGHT.value else PopupDisplayMode.SPLIT_LEFT.value, true, true)
                }
            }
        }

        // Animate the drag image back towards the drop position
        val iv = fragment.docTabDragImage
        if (isMoving && iv != null) {
            val viewportRect = ViewMetrics.getRectInWritingView(fragment.docTabList)
            // x and y are relative to the tab list; adding its rect and subtracting half the image
            // size centres the image on the touch. For example, rect left 0, x 400 and width 200
            // give 300, then a global left of 120 gives 180.
            val left = viewportRect.left + x - (iv.getWidth() / 2)
            val top = viewportRect.top + y - (iv.getHeight() / 2)
            val leftAdjust = left - fragment.getGlobalLeft()
            val topAdjust = top - fragment.getViewTopOffset()
            val horizontal = PropertyValuesHolder.ofFloat("x", iv.getX(), leftAdjust)
            val vertical = PropertyValuesHolder.ofFloat("y", iv.getY(), topAdjust)
            val move = ObjectAnimator.ofPropertyValuesHolder(iv, horizontal, vertical)
            move.setInterpolator(DecelerateInterpolator())
            move.setDuration(250L)
            // The animation end listener tidies up the image after the 250 ms decelerating slide.
            move.addListener(DocTabAnimationEndListener(fragment))
            move.start()
        }

        // Same order write-back as onTabMoved, applied when the drop also moved the tab.
        if (fromIndex != toIndex) {
            val keyList = fragment.docTabList?.getDocumentKeyList()
            if (keyList != null) {
                RecentDocuments.replaceKeys(keyList)
            }
        }

        // The drag state is cleared synchronously here. The image is cleared here only when no
        // animation started; otherwise the end listener tidies it up.
        fragment.docTabList?.dragRecyclerView?.clearDragState()
        val imageView3 = fragment.docTabDragImage
        // The condition mirrors the one that started the animation, so the image is hidden
        // immediately only when no animation will hide it later.
        if (imageView3 != null && !(isMoving && iv != null)) {
            imageView3.setImageBitmap(null)
        }
        val imageView4 = fragment.docTabDragImage
        if (imageView4 != null && !(isMoving && iv != null)) {
            imageView4.setVisibility(View.GONE)
        }
    }

    /**
     * A null key is ignored; otherwise the fragment switches to the closed tab's key.
     */
    override fun onTabClosed(docKey: String?) {
        if (docKey == null) {
            return
        }
        fragment.switchDocument(docKey)
    }
}
