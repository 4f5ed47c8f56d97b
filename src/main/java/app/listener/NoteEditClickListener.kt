/*
 * Handles the note edit screen's clicks: option 0 empties the name field, and any other option
 * leaves custom template edit mode.
 */
package app.listener

import android.view.View
import com.belvirix.flexcilnote.ui.slideup.NoteEditLayout

/**
 * NoteEditLayout 리소스를 클릭했을 때 콜백받기 위한 클래스입니다.
 */
class NoteEditClickListener(private val layout: NoteEditLayout, private val option: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (option) {
            0 -> {
                // Does nothing when the name field has not been bound.
                layout.nameEditText?.setText("")
            }
            else -> {
                layout.exitCustomTemplateEditMode()
            }
        }
    }
}
