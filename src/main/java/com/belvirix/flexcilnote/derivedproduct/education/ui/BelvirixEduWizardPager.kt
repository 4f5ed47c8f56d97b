/*
 * A ViewPager for the wizard that can block user swiping and some key paging, and lets callers
 * change how long page-change animations last. At construction it uses reflection to replace
 * ViewPager's private mScroller with a DurationScroller. That scroller overrides both startScroll
 * overloads to use its own scrollDuration. setScrollDuration changes that value later, but if the
 * reflection step fails, scroller stays null and the call has no effect.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager

class BelvirixEduWizardPager(context: Context, attrs: AttributeSet?): ViewPager(context, attrs) {
    /**
     * False by default, so both touch handlers return false and pages change only through code
     * that sets currentItem.
     */
    var swipePagingEnabled = false
    var scroller: DurationScroller?= null

    class DurationScroller(context: Context?, interpolator: DecelerateInterpolator): Scroller(context, interpolator) {
        /**
         * Milliseconds, and 400 until setScrollDuration changes it.
         */
        var scrollDuration = 400
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            super.startScroll(startX, startY, dx, dy, scrollDuration)
        }
        /**
         * The requested duration is ignored, so smooth scrolls that ViewPager starts itself also
         * use scrollDuration.
         */
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, unused: Int) {
            super.startScroll(startX, startY, dx, dy, scrollDuration)
        }
    }

    init {
        try {
            val fld_scrollerfield = ViewPager::class.java.getDeclaredField("mScroller")
            fld_scrollerfield.isAccessible = true
            val insert_scroller = DurationScroller(context, DecelerateInterpolator())
            scroller = insert_scroller
            fld_scrollerfield.set(this, insert_scroller)
        } catch(e: Exception) {

        }
    }


    override fun executeKeyEvent(event: KeyEvent): Boolean
    {
        var result = false

        // On key-down these three key codes are consumed without paging. Every other key, and
        // every key-up, goes to ViewPager's default handling.
        if ((event.action == KeyEvent.ACTION_DOWN))
        {
            val keyval = event.keyCode
            if ((keyval == 21)
                || (keyval == 22)
                || (keyval == 61))
            {
                return true
            }
        }

        result = super.executeKeyEvent(event)
        return result
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (!swipePagingEnabled) {
            return false
        }

        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        if (!swipePagingEnabled) {
            return false
        }

        return super.onTouchEvent(ev)
    }

    fun setScrollDuration(duration: Int) {
        val selectedScroller = scroller
        if (selectedScroller != null) {
            selectedScroller.scrollDuration = duration
        }
    }
}
