package app.share

import android.graphics.Rect
import app.control.DrawingResources
import app.webview.LinkListCallback
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.writingView.leftpannel.LeftPannelContainerLayout

class LeftPanelLayoutListener(private val leftPanel: LeftPannelContainerLayout, private val rect: Rect, private val topOffset: Int, private val activity: WritingViewActivity) : LinkListCallback {
    override fun onLinks(result: List<String>) {
        // Only exactly two values are accepted. Any other count leaves the panel where it is.
        if (result.size != 2) {
            return
        }
        val p = result.getOrNull(0) ?: return
        // The first value is parsed but not used.
        p.toFloat()
        val t = result.getOrNull(1) ?: return
        // Move the panel up by the part of the reported position that lies below the rect's visible bottom.
        val shift = Math.min(leftPanel.height.toFloat() - DrawingResources.bottomInset, t.toFloat()) - (rect.bottom - topOffset)
        if (shift > 0.0f) {
            activity.animateLayoutY(leftPanel, -shift)
        }
    }
}
