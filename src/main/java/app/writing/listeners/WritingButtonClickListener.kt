package app.writing.listeners

import android.graphics.Rect
import android.view.View
import android.widget.ImageButton
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.writingView.WritingFragment

/**
 * Add-pen and simple-eraser buttons of the toolbar; the button itself tells which one was tapped.
 */
class WritingButtonClickListener(private val button: ImageButton, private val fragment: WritingFragment) : View.OnClickListener {
    constructor(fragment: WritingFragment, button: ImageButton) : this(button, fragment)

    override fun onClick(view: View) {
        if (button.id == R.id.id_toolbar_btn_addpen) {
            // The pen menu opens for a new pen (index -1) under the add button.
            val rect = Rect()
            button.getGlobalVisibleRect(rect)
            fragment.updateWritingRect(rect)
        } else {
            // First tap selects the eraser, a tap while erasing opens its options.
            fragment.refreshToolbarRect(button, false)
        }
    }
}
