/*
 * Drives a toolbar button through a press. Down adjusts the pen count once, marks the button
 * selected and arms a one-second timer. Moves repeat the adjustment only after that timer has set
 * the pending flag. Any other action cancels the timer, clears the flag and the selection, and
 * resets tool modes.
 */
package app.ui.callbacks

import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import com.belvirix.flexcilnote.ui.ballonpopup.viewsettings.PentoolbarManagementLayout
import app.settings.ConfigManager

class ToolbarTouchListener(val toolbar: PentoolbarManagementLayout, val button: ImageButton): View.OnTouchListener 
    {
    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        val defaultValue = PentoolbarManagementLayout.defaultValue
        val layout = toolbar
        val pressedButton = button
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                layout.adjustPenCount(false)
                pressedButton.isSelected = true
                // A release within 1000 ms removes this runnable before it runs, so later moves
                // change nothing.
                layout.longPressHandler.postDelayed({
                    layout.hasPendingUpdate = true
                }, 1000L)
            }

            MotionEvent.ACTION_MOVE -> {
                if (layout.hasPendingUpdate) {
                    layout.adjustPenCount(false)
                }
            }

            else -> {
                // Every action other than down or move ends the press. This clears all pending
                // callbacks on longPressHandler, not just the one posted here.
                layout.longPressHandler.removeCallbacksAndMessages(null)
                layout.hasPendingUpdate = false
                pressedButton.isSelected = false
                ConfigManager.resetToolModes()
            }
        }
        return true
    }
}
