/*
 * A page thumbnail in the navigation list that routes its touches through a gesture detector to a
 * selectable-item listener. A long press reports a click, and a single tap is consumed only if the
 * listener says the item is selectable.
 */
package com.belvirix.flexcilnote.pdfNavigation

import android.content.Context
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import app.braronor.callbacks.SelectableItemListener
import com.belvirix.flexcilnote.writingView.belradex.navgations.AnnotatedThumbnailImageView

class NavPageThumbnailImageView constructor(context: Context, attrs: AttributeSet?) :
    AnnotatedThumbnailImageView(context, attrs), GestureDetector.OnGestureListener {
    val gestureDetector: GestureDetector = GestureDetector(getContext(), this)

    var navTouchActionListener: SelectableItemListener? = null

    /** The page's fitted box from [getPageRect], under the property name the drag shadow reads. */
    val pageRect: RectF?
        @JvmName("fittedPageRect") get() = getPageRect()

    /**
     * Returning true on down keeps the detector receiving the rest of the gesture, so long presses
     * and taps can be recognised.
     */
    override fun onDown(e: MotionEvent) = true

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean = false

    override fun onLongPress(e: MotionEvent) {
        navTouchActionListener?.onViewClick(this)
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float) = false

    override fun onShowPress(e: MotionEvent) {}

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        // With no listener set, the tap is reported as unhandled.
        return navTouchActionListener?.isSelectable() ?: false
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event ?: return false
        return gestureDetector.onTouchEvent(event)
    }
}
