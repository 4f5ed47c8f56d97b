/*
 * Performs one small UI action, chosen by kind, on a target object, so that a single Runnable type
 * can be posted for many views. The target is cast to the type that its kind needs. Kinds 0 and 8
 * accept null. The other kinds need a non-null target of the right type, or the cast throws. Kinds
 * outside 0 to 9 do nothing.
 */
package app.writing.listeners

import android.animation.ValueAnimator
import android.view.View
import android.widget.RelativeLayout
import app.settings.ConfigManager
import com.belvirix.flexcilnote.writingView.belradex.SideContainerLayout
import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationSidemenuFragment
import com.belvirix.flexcilnote.writingView.belradex.bookmark.SideBookmarkFragment
import com.belvirix.flexcilnote.writingView.toolbar.pentool.ToolButtonListView
import com.belvirix.flexcilnote.writingView.writingContent.HenaDrawingSurfaceView
import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupPdfTextMenuContainerLayout
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteContainerLayout
import pdf.gesture.PdfGestureHandler
import app.action.ActionCallback as ActionListener
import writing.pen.PenManager
import writing.pen.PenToolListener as PenStateListener
import java.lang.ref.WeakReference

/**
 * Both values are fixed at construction, so an instance performs the same action each time it
 * runs, which lets it be posted repeatedly.
 */
class ViewActionRunnable(
    val kind: Int,
    val target: Any?
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                // Hide the layout
                val view = target as RelativeLayout?
                view?.setVisibility(View.GONE)
            }
            1 -> {
                // Pass the current annotation id on to the content container
                val receiver = target as SideContainerLayout
                // A null content container skips the update.
                val contentContainer = receiver.contentContainer
                
                contentContainer?.setCurrentAnnoId(receiver.currentAnnoId)
            }
            2 -> {
                // Smooth close RecyclerView menu
                val fragment = target as AnnotationSidemenuFragment
                fragment.recyclerView?.smoothCloseMenu()
            }
            3 -> {
                // Update bookmark empty state
                val fragment = target as SideBookmarkFragment
                fragment.updateEmptyState()
            }
            4 -> {
                // Save toolbar items and notify the listeners whose views are still alive
                val view = target as ToolButtonListView
                val adapter = view.itemListAdapter
                if (adapter != null) {
                    // Stores the adapter's current item order before notifying pen listeners, so
                    // that listeners reacting in onClear read the saved order.
                    ConfigManager.toolbarConfig.setVisibleToolItemsOrdered(adapter.mItemList)
                    
                    // Each entry maps a WeakReference to a registering view onto its listener.
                    // Entries whose view was collected are skipped but stay in the map.
                    val listeners = PenManager.viewListeners
                    val iterator = listeners.entries.iterator()
                    while (iterator.hasNext()) {
                        val entry = iterator.next() as Map.Entry<*, *>
                        val key = entry.key as WeakReference<*>?
                        val sender = key?.get() as View?
                        if (sender != null) {
                            val listener = entry.value as PenStateListener?
                            listener?.onClear()
                        }
                    }
                }
            }
            5 -> {
                // Start the fade-out animation if none is running
                val view = target as HenaDrawingSurfaceView
                
                // A run while fadeAnimator is already set does nothing, so two fades never overlap
                // on this view.
                if (view.fadeAnimator == null) {
                    view.fadeAnimator = ValueAnimator.ofInt(view.targetAlpha, 0)
                    
                    // One AnimationListener instance receives both value updates and the
                    // animator's lifecycle events.
                    val animListener = view.AnimationListener()
                    view.fadeAnimator?.addUpdateListener(animListener)
                    view.fadeAnimator?.addListener(animListener)
                    
                    val duration = if (view.isLaserMode) view.fadeDurationShort else view.fadeDurationLong
                    view.fadeAnimator?.setDuration(duration.toLong())
                    
                    view.fadeAnimator?.start()
                }
            }
            6 -> {
                // Hide popup menu
                val view = target as PopupPdfTextMenuContainerLayout
                // Unlike kind 0, this cast requires a non-null target.
                view.setVisibility(View.GONE)
            }
            7 -> {
                // Lay the popup note out again after a configuration change
                val contentContainer = target as PopupNoteContainerLayout
                contentContainer.updateLayout()
            }
            8 -> {
                // Notify the listener
                val listener = target as ActionListener?
                listener?.onAction()
            }
            9 -> {
                // Finish the touch handling, ignoring failures
                val handler = target as PdfGestureHandler
                // Any exception from finishTouch stays inside run and is not passed to the thread
                // that runs it.
                try {
                    handler.finishTouch()
                } catch (e: Exception) {
                    // Ignore
                }
            }
        }
    }
}
