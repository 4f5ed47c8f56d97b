package r9

import android.graphics.Rect
import android.view.View
import com.belvirix.flexcilnote.writingView.WritingFragment

/**
 * Click listener of the editor's toolbar, chosen by mode: 8 is the simple toolbar's "more"
 * button, which opens the document menu under it.
 */
class c_2(private val fragment: WritingFragment, private val mode: Int, private val button: View) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (mode) {
            8 -> {
                val rect = Rect()
                button.getGlobalVisibleRect(rect)
                fragment.dataSource?.showMenu(rect)
            }
        }
    }
}
