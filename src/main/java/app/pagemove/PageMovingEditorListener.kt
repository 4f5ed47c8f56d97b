/*
 * Lets the keyboard's Go action confirm the page-move layout by clicking its confirm button. Any
 * other editor action is reported as not handled.
 */
package app.pagemove

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.belvirix.flexcilnote.ui.modalpopup.pagemove.PageMovingLayout

class PageMovingEditorListener(val layout: PageMovingLayout) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // 이벤트처리
        if(actionId== EditorInfo.IME_ACTION_GO) {

            layout.confirmButton?.performClick()
            return true
        }
        return false
    }
}
