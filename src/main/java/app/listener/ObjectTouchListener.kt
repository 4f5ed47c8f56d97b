/*
 * Handles touches for four kinds of target, cast from target according to kind. Kind 0 feeds a
 * gesture detector and kind 3 reports the action to a popup menu; both consume the touch. Kind 1
 * resets a side menu's scrollbar on press and release but leaves the touch to the view. Kind 2 and
 * any other kind do not consume it.
 */
package app.listener

import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import com.belvirix.flexcilnote.ui.slideup.NoteEditLayout
import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationSidemenuFragment
import com.belvirix.flexcilnote.writingView.belradex.bookmark.BookmarkAdapter
import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupObjectMenuLayout

class ObjectTouchListener(val kind: Int, val target: Any?) : View.OnTouchListener {
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        when (kind) {
            0 -> {
                (target as NoteEditLayout).detector.onTouchEvent(event!!)
                return true
            }
            1 -> {
                val fragment = target as AnnotationSidemenuFragment
                val action = event?.action
                // On press and release, the pending scroll runnable is cancelled and the scrollbar
                // is no longer forced hidden. A move event changes nothing here.
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                    fragment.handler.removeCallbacks(fragment.scrollRunnable)
                    fragment.scrollbar?.setScrollForceGone(false)
                }
                return false
            }
            2 -> {
                target as BookmarkAdapter.BookmarkViewHolder
                return false
            }
            3 -> {
                val layout = target as PopupObjectMenuLayout
                // Raw coordinates are relative to the screen, so the reported point does not
                // depend on where the menu view sits.
                val point = PointF(event!!.rawX, event.rawY)
                layout.actionListener?.onTouchAction(event.action, point)

                return true
            }
            // Any other kind leaves the touch unconsumed.
            else -> return false
        }
    }
}
