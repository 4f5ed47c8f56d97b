/*
 * Touch handling for three kinds of rows, chosen by actionType, with owner and view cast to match.
 * Case 0 starts an audio item drag when a finger goes down, 1 starts a drag of a pen toolbar row,
 * and other values drive a press-and-hold button that steps the pen count. Cases 1 and the hold
 * button return true for every event, while case 0 returns true only when it starts a drag.
 */
package app.listeners

import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import app.settings.ConfigManager
import app.ui.callbacks.UiTaskRunnable
import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioItemAdapter
import com.belvirix.flexcilnote.ui.ballonpopup.viewsettings.PentoolbarManagementAdapter
import com.belvirix.flexcilnote.ui.ballonpopup.viewsettings.PentoolbarManagementLayout

class ItemActionTouchListener(
    private val owner: Any,
    private val actionType: Int,
    private val view: Any?
) : View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return when (actionType) {
            0 -> {
                val holder = owner as AudioItemAdapter.AudioItemViewHolder
                val item = view as View
                val listener = holder.boundItem
                // ACTION_POINTER_DOWN also counts, so a second finger landing can start the drag;
                // the holder's grapView is passed as the handle.
                if (listener != null && (event.actionMasked == MotionEvent.ACTION_DOWN || event.actionMasked == MotionEvent.ACTION_POINTER_DOWN)) {
                    listener.onItemDragged(item, holder.grapView, holder.getAbsoluteAdapterPosition())
                    return true
                }
                false
            }
            1 -> {
                val adapter = owner as PentoolbarManagementAdapter
                val holder = view as PentoolbarManagementAdapter.ToolViewHolder
                // Only ACTION_DOWN acts, telling the listener to dismiss before startDrag;
                // returning true keeps later events of the gesture on this view.
                if (event.action == MotionEvent.ACTION_DOWN) {
                    adapter.listener?.onDismissRequested()
                    adapter.touchHelper?.startDrag(holder)
                }
                true
            }
            else -> {
                val layout = owner as PentoolbarManagementLayout
                val button = view as ImageButton
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // One step is applied at once on press, and the repeat is first posted
                        // after 1000 ms.
                        layout.adjustPenCount(true)
                        button.isSelected = true
                        // Keeps repeating while the button is held down
                        layout.longPressHandler.postDelayed(UiTaskRunnable(0, layout), 1000)
                    }
                    MotionEvent.ACTION_MOVE ->
                    {
                        // A move steps the count only while hasPendingUpdate is true; release sets
                        // it back to false.
                        if (layout.hasPendingUpdate) {
                            layout.adjustPenCount(true)
                        }
                    }
                    else -> {
                        // Any other action, such as ACTION_UP or ACTION_CANCEL, removes every
                        // pending callback on longPressHandler because the token is null, then
                        // clears the flag, deselects the button and resets tool modes.
                        layout.longPressHandler.removeCallbacksAndMessages(null)
                        layout.hasPendingUpdate = false
                        button.isSelected = false
                        ConfigManager.resetToolModes()
                    }
                }
                true
            }
        }
    }
}
