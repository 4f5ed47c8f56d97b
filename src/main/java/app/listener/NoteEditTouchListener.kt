/*
 * Forwards every touch to the layout's gesture detector and returns true so the view consumes the
 * gesture; a null event throws at the !! assertion.
 */
package app.listener

import android.view.MotionEvent
import android.view.View
import com.belvirix.flexcilnote.ui.slideup.NoteEditLayout

class NoteEditTouchListener(val layout: NoteEditLayout) : View.OnTouchListener {
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        layout.detector.onTouchEvent(event!!)
        return true
    }
}
