/*
 * A floating-action-button menu that expands from the button's corner to fill the layout and
 * collapses back. onFinishInflate works out the button's footprint from dimension resources, gives
 * the dimmed circle its anchor and attaches option listeners to each button. animateVisibility
 * runs a 0→1 or 1→0 ValueAnimator whose FabAnimationUpdateListener resizes the size container and
 * dimmed view and fades the container between dimAlpha and full opacity. The isAnimating flag, set
 * by the animator listeners, blocks a second animation until the current one ends or is cancelled.
 */
package com.belvirix.flexcilnote.filemanager

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import androidx.activity.ScreenTaskRunnable
import app.callback.FabFirstOptionListener
import app.callback.FabFourthOptionListener
import app.callback.FabMenuListener
import app.callback.FabSecondOptionListener
import app.callback.FabThirdOptionListener
import com.belvirix.flexcilnote.edu.R

class FabMenuLayout : RelativeLayout {
    @JvmField
    var dimmedBgView : RoundDimmedBgView? = null
    @JvmField
    var sizeContainer : FrameLayout? = null
    @JvmField
    var menuListener: FabMenuListener? = null
    @JvmField
    var isAnimating : Boolean = false
    @JvmField
    val dimAlpha : Float = 0.3f
    @JvmField
    var fabSize : Size = Size(0,0)
    val animationDuration: Long = 400L

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs){
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        val fabBtnSize = context.resources.getDimension(R.dimen.fab_button_size)
        val marginRight = context.resources.getDimension(R.dimen.fab_margin_right)
        val marginBottom = context.resources.getDimension(R.dimen.fab_margin_bottom)
        // The footprint is the button plus its right and bottom margins; with a 56 px button and
        // 16 px margins it is 72 by 72.
        fabSize = Size((fabBtnSize+marginRight).toInt(), (fabBtnSize+marginBottom).toInt())
        dimmedBgView = findViewById<View>(R.id.id_dim_bgview) as? RoundDimmedBgView
        // The anchor is the button's centre measured from the bottom-right corner: 16 + 56/2 = 44
        // px on each axis.
        dimmedBgView?.setRightBottomAnchorPoint(PointF(marginRight + fabBtnSize/2, marginBottom + fabBtnSize/2))
        // The same listener class is reused with a different int (0 here, 1 for the new note
        // button) to tell the buttons apart.
        dimmedBgView?.setOnClickListener(FabFirstOptionListener(this, 0))

        sizeContainer = findViewById<View>(R.id.id_size_container) as? FrameLayout
        val elveTiaBtn = findViewById<View>(R.id.id_fab_digital_content) as? ImageButton
        elveTiaBtn?.setOnClickListener(FabSecondOptionListener(this, 0))
        val newFolderBtn = findViewById<View>(R.id.id_fab_newfolder) as? ImageButton
        newFolderBtn?.setOnClickListener(FabThirdOptionListener(this, 0))
        val quickNoteBtn = findViewById<View>(R.id.id_fab_quicknote) as? ImageButton
        quickNoteBtn?.setOnClickListener(FabFourthOptionListener(this, 0))

        val newNoteBtn = findViewById<View>(R.id.id_fab_newnote) as? ImageButton
        newNoteBtn?.setOnClickListener(FabFirstOptionListener(this, 1))

        val filesBtn = findViewById<View>(R.id.id_fab_files) as? ImageButton
        filesBtn?.setOnClickListener(FabSecondOptionListener(this, 1))
        val filesCont = findViewById<View>(R.id.id_fab_files_container) as? ViewGroup
        // At inflation the files option is always shown and the my-course option is always hidden.
        filesCont?.visibility = View.VISIBLE
        val connectionsBtn = findViewById<View>(R.id.id_fab_connections) as? ImageButton
        connectionsBtn?.setOnClickListener(FabThirdOptionListener(this, 1))
        val myCourseBtn = findViewById<View>(R.id.id_fab_mycourse) as? ImageButton
        myCourseBtn?.setOnClickListener(FabFourthOptionListener(this, 1))
        val myCourseCont = findViewById<View>(R.id.id_fab_mycourse_container) as? ViewGroup
        myCourseCont?.visibility = View.GONE

    }

    fun setMenuListener(listener: FabMenuListener?){
        this.menuListener = listener
    }

    /**
     * Animate the visibility of the FAB menu.
     * @param isVisible Whether to show or hide the menu
     */
    fun animateVisibility(isVisible: Boolean) {
        // A call made while an animation is running is dropped, not queued.
        if (isAnimating) return

        val duration = animationDuration

        val anim: ValueAnimator
        val listener: Animator.AnimatorListener

        // Showing starts from the collapsed footprint at dim alpha and grows toward the full
        // layout size.
        if (isVisible) {
            // First make it visible but transparent
            sizeContainer?.getLayoutParams()?.width = fabSize.width
            sizeContainer?.getLayoutParams()?.height = fabSize.height
            sizeContainer?.setAlpha(dimAlpha)
            visibility = VISIBLE

            anim = ValueAnimator.ofFloat(0f, 1f)
            anim.addUpdateListener(FabAnimationUpdateListener())

            listener =
            object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {
                    isAnimating = false
                }

                override fun onAnimationEnd(animation: Animator) {
                    isAnimating = false
                    sizeContainer?.setAlpha(1f)
                    // After the menu is fully shown, a ScreenTaskRunnable with code 12 is posted
                    // to this view's message queue.
                    post(ScreenTaskRunnable(12, this@FabMenuLayout))
                }

                override fun onAnimationRepeat(animation: Animator) {}

                override fun onAnimationStart(animation: Animator) {
                    isAnimating = true
                }
            }
        } else {
            // First make show the full color layout.
            sizeContainer?.getLayoutParams()?.width = this.width
            sizeContainer?.getLayoutParams()?.height = this.height
            sizeContainer?.setAlpha(1f)
            visibility = VISIBLE
            anim = ValueAnimator.ofFloat(1f, 0f)
            anim.addUpdateListener(FabAnimationUpdateListener())

            listener =
            object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {
                    isAnimating = false
                }

                override fun onAnimationEnd(animation: Animator) {
                    isAnimating = false
                    sizeContainer?.setAlpha(dimAlpha)
                    // After collapsing, the container's alpha is reset to dimAlpha and the whole
                    // layout is removed from layout with GONE.
                    this@FabMenuLayout.visibility = GONE
                }

                override fun onAnimationRepeat(animation: Animator) {}

                override fun onAnimationStart(animation: Animator) {
                    isAnimating = true
                }
            }
        }


        anim.addListener(listener)
        anim.duration = duration
        anim.start()
    }

    inner class FabAnimationUpdateListener : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            try {
                // If the animated value is not a Float, the fully expanded value 1 is used.
                val fraction = animation.getAnimatedValue() as? Float ?: 1f
                // Worked example with dimAlpha 0.3, layout width 1000 and footprint 72: at
                // fraction 0.5 the width is 72 + 928 × 0.5 = 536 and the alpha is 0.3 + 0.7 × 0.5
                // = 0.65.
                val alpha = 1f - dimAlpha
                val deltaWidth = this@FabMenuLayout.width - fabSize.width
                val deltaHeight = this@FabMenuLayout.height - fabSize.height
                this@FabMenuLayout.sizeContainer?.getLayoutParams()?.width = fabSize.width + (deltaWidth * fraction).toInt()
                this@FabMenuLayout.sizeContainer?.getLayoutParams()?.height = fabSize.height + (deltaHeight * fraction).toInt()
                this@FabMenuLayout.sizeContainer?.setAlpha(dimAlpha + (alpha * fraction))
                // Changing the layout params alone does not re-measure the view, so a layout pass
                // is requested on every frame.
                this@FabMenuLayout.sizeContainer?.requestLayout()
                // The dimmed view grows from twice the footprint width by the same delta as the
                // container.
                this@FabMenuLayout.dimmedBgView?.getLayoutParams()?.width = fabSize.width*2 + (deltaWidth * fraction).toInt()
                this@FabMenuLayout.dimmedBgView?.getLayoutParams()?.height = fabSize.width*2 + (deltaHeight * fraction).toInt()
                // The dimmed view is redrawn so its circle follows its new size.
                this@FabMenuLayout.dimmedBgView?.invalidate()
            } catch (e : Exception) {
                return
            }
        }
    }

    companion object {
        const val DEFAULT_FLAG: Int = 0
    }
}
