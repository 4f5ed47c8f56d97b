package callbacks

import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import app.settings.ConfigManager
import app.ui.callbacks.UiTaskRunnable
import com.belvirix.flexcilnote.ui.ballonpopup.viewsettings.PentoolbarManagementLayout

/**
 * The pen-count minus button: each press lowers the count by one, and after a second held down
 * every move lowers it again, as the plus button raises it.
 */
class RepeatTouchListener(
    private val layout: PentoolbarManagementLayout,
    private val button: ImageButton
) : View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                layout.adjustPenCount(false)
                button.isSelected = true
                layout.longPressHandler.postDelayed(UiTaskRunnable(0, layout), 1000)
            }
            MotionEvent.ACTION_MOVE -> {
                if (layout.hasPendingUpdate) {
                    layout.adjustPenCount(false)
                }
            }
            else -> {
                layout.longPressHandler.removeCallbacksAndMessages(null)
                layout.hasPendingUpdate = false
                button.isSelected = false
                ConfigManager.resetToolModes()
            }
        }
        return true
    }
}
