package draglist

import android.content.Context
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

/**
 * Swipe helper a drag list attaches to its recycler view when it is given a [SwipeCallback]. It
 * watches the touch stream of [recyclerView] and never takes it from the list.
 */
class SwipeDismissListener(context: Context) : RecyclerView.OnScrollListener(), RecyclerView.OnItemTouchListener {

    /** Receiver of swipe events. */
    interface SwipeCallback

    var recyclerView: RecyclerView? = null

    var touchSlop: Int = 0

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean = false

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
}
