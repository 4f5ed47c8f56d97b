/*
 * Applies each frame of a ValueAnimator to a view. onAnimationUpdate reads the current animated
 * value and writes it into the width, height or x position that mode picks. The view must have the
 * type that mode casts to. The animator must yield Int values, except for mode 3, which needs
 * Float values.
 */
package app.listeners

import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioPlayController
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.ColorPickerLayout
import com.belvirix.flexcilnote.writingView.belradex.SideContainerLayout

// The mode selects which target view and property the animated value drives.
class ViewAnimationUpdater(
        val mode: Int,
        val view: View
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (mode) {
            0 -> {
                val value = animation.animatedValue as Int
                ((view as AudioPlayController).layoutParams).width = value
                // Reassigning the same params goes through setLayoutParams, which requests a new
                // layout so the new width takes effect.
                view.layoutParams = view.layoutParams
            }
            1 -> {
                val value = animation.animatedValue as Int
                (view as ColorPickerLayout).colorPager?.layoutParams?.height = value
                view.colorPager?.requestLayout()
            }
            2 -> {
                val value = animation.animatedValue as Int
                (view as ViewGroup).layoutParams?.height = value
                view.requestLayout()
            }
            3 -> {
                // Setting x moves only where the container is drawn, so no layout request follows.
                val value = animation.animatedValue as Float
                (view as SideContainerLayout).stickerContainer?.x = value
            }
            else -> {
                val value = animation.animatedValue as Int
                view.layoutParams.height = value
                view.requestLayout()
            }
        }
    }
}
