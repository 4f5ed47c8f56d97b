package com.belvirix.flexcilnote.ui.landing

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.BallonPopupContainer

/**
 * A first-run tip balloon of the editor. Its close button takes the balloon down and then tells
 * the [CloseListener], which shows the next tip or records the tip as seen.
 */
class WritingViewLandingUILayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface CloseListener {
        fun onCloseClicked()
    }

    private var listener: CloseListener? = null

    fun setListener(listener: CloseListener?) {
        this.listener = listener
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<View>(R.id.id_close_btn)?.setOnClickListener {
            var container = parent
            while (container != null && container !is BallonPopupContainer) container = container.parent
            (container as? BallonPopupContainer)?.hidePopup()
            listener?.onCloseClicked()
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // The balloon is placed for the tip's full size by its button, which on a phone lies
        // partly past the screen's edge: the tip is kept on the screen so its Close can be tapped.
        val box = parent as? View ?: return
        val screen = box.parent as? View ?: return
        box.x = box.x.coerceIn(0f, maxOf(0f, (screen.width - box.width).toFloat()))
    }
}
