/*
 * Routes every touch on the view to the NoteEditLayout's gesture detector and always returns true,
 * so this view consumes each event it receives.
 */
package app.listeners

import android.view.MotionEvent
import android.view.View
import com.belvirix.flexcilnote.ui.slideup.NoteEditLayout

class NoteEditTouchListener(
    private val owner: Any
) : View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val layout = owner as NoteEditLayout
        val detector = layout.detector
        detector.onTouchEvent(event)
        return true
    }
}
