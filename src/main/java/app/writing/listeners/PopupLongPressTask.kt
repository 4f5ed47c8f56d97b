/*
 * Handles one step of dragging a popup note by its title bar. The first run captures the bar's
 * image into the fragment's cachedBitmap, dims the bar, vibrates and sets the drop-target locks.
 * Every run that has a cached image then moves the fragment's drag image under the touch point and
 * decides which drop targets show. The caller's PointF and BooleanRef are changed in place, so the
 * caller sees the adjusted position and knows that setup happened.
 */
package app.writing.listeners

import android.graphics.PointF
import android.graphics.Rect
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.View
import androidx.activity.ActivityUtils
import app.control.ViewMetrics
import app.document.core.DocumentManager
import app.popup.container.LongPressHelper
import com.belvirix.flexcilnote.writingView.WritingFragment
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteContainerLayout
import kotlin.jvm.internal.Ref

class PopupLongPressTask(
    val fragment: WritingFragment,
    val popupNoteLayout: PopupNoteContainerLayout,
    val longPressDetector: LongPressHelper,
    val isFirstAttach: Ref.BooleanRef,
    val point: PointF
) : Runnable {

    override fun run() {
        // Setup runs only while no image is cached; if the title bar gives no image, the task
        // returns without showing anything.
        if (fragment.cachedBitmap == null) {
            val titleBarImage = popupNoteLayout.titleBarImage
            if (titleBarImage == null) {
                return
            }
            fragment.cachedBitmap = titleBarImage
            popupNoteLayout.setTitleBarDimmed(true)
            // Haptic feedback for the long press; the vibrator is looked up on first use
            try {
                if (longPressDetector.vibrator == null) {
                    // From Android S the default vibrator comes from VibratorManager; older
                    // versions ask for the Vibrator service directly. Any failure is swallowed so
                    // that haptics cannot stop the drag.
                    longPressDetector.vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        (longPressDetector.context.getSystemService("vibrator_manager") as VibratorManager).defaultVibrator
                    } else {
                        longPressDetector.context.getSystemService("vibrator") as Vibrator
                    }
                }
                longPressDetector.vibrator?.vibrate(VibrationEffect.createOneShot(longPressDetector.vibrationDuration, -1))
            } catch (e: Exception) {
            }
            isFirstAttach.element = true
            
            val currentDocKey = fragment.popupNoteContainer?.getCurrentDocKey()
            if (currentDocKey != null) {
                val session = ActivityUtils.findFileItem(DocumentManager, currentDocKey, "docKey", currentDocKey)
                // The bottom target is locked only for PDF or planner documents; a null session
                // counts as neither and leaves it unlocked.
                val isPdfOrPlanner = (session?.isPdf() == true) || (session?.isPlanner() == true)
                if (isPdfOrPlanner) {
                    fragment.getDropHereBottomPopup()?.setLockUi(true)
                } else {
                    fragment.getDropHereBottomPopup()?.setLockUi(false)
                }
            }
            
            // The side targets are unlocked right after; the bottom one only when no document
            // set its lock above.
            fragment.getDropHereRightPopup()?.setLockUi(false)
            fragment.getDropHereLeftPopup()?.setLockUi(false)
            if (currentDocKey == null) fragment.getDropHereBottomPopup()?.setLockUi(false)
        }
        
        if (fragment.cachedBitmap != null) {
            fragment.docTabDragImage?.setImageBitmap(fragment.cachedBitmap)
            val x = point.x
            val bitmapWidth = fragment.cachedBitmap!!.width
            // Centres the image on the touch point using integer halving: x 500, width 200 and
            // global left 40 give 500 - (100 - 40) = 440.
            point.x = x - (bitmapWidth / 2 - fragment.getGlobalLeft())
            val y = point.y
            val globalBottom = fragment.getToolbarHeight()
            val scaledHeight = fragment.cachedBitmap!!.height * 0.7f
            // Lifts the image by 70% of its height and offsets it by the toolbar height: y 300,
            // toolbar 120 and height 100 give 120 - 70 + 300 = 350.
            point.y = globalBottom - scaledHeight + y
            
            // Setup sets isFirstAttach, so after it x slides over 200 ms while y jumps; otherwise
            // both jump.
            if (isFirstAttach.element) {
                fragment.docTabDragImage?.animate()?.setDuration(200L)?.translationX(point.x)?.start()
                fragment.docTabDragImage?.setY(point.y)
            } else {
                fragment.docTabDragImage?.setX(point.x)
                fragment.docTabDragImage?.setY(point.y)
            }
            
            fragment.docTabDragImage?.setVisibility(View.VISIBLE)
            fragment.docTabDragImage?.invalidate()
            
            val imageRect = Rect()
            fragment.docTabDragImage?.getGlobalVisibleRect(imageRect)
            
            val listRect = Rect()
            fragment.docTabList?.getHitRect(listRect)
            
            // Targets show only once the image is below the tab list by more than the minimum
            // toolbar height: a list bottom of 80 and a minimum of 56 need y above 136. Nearer the
            // list, all three targets are deactivated.
            if (listRect.bottom + ViewMetrics.toolbarMinHeight < point.y) {
                fragment.getDropHereBottomPopup()?.setVisibility(if (fragment.isSplitPopupMode()) View.VISIBLE else View.GONE)
                
                // The right target hides while the divider shows, the left while the overlay
                // shows, and both hide in a compact layout.
                val isRightHidden = fragment.dividerView?.let { it.visibility == View.VISIBLE } == true || ViewMetrics.isCompactLayout()
                fragment.getDropHereRightPopup()?.setVisibility(if (isRightHidden) View.GONE else View.VISIBLE)
                
                val isLeftHidden = fragment.overlayView?.let { it.visibility == View.VISIBLE } == true || ViewMetrics.isCompactLayout()
                fragment.getDropHereLeftPopup()?.setVisibility(if (isLeftHidden) View.GONE else View.VISIBLE)
                
                fragment.updateDropHereActivation()
            } else {
                fragment.getDropHereBottomPopup()?.setActivateUI(false)
                fragment.getDropHereRightPopup()?.setActivateUI(false)
                fragment.getDropHereLeftPopup()?.setActivateUI(false)
            }
            
            popupNoteLayout.setLongPressMode(true)
        }
    }
}
