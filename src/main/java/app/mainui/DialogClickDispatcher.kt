package app.mainui

import android.content.DialogInterface
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCCourseListLayout

// Dispatches dialog button callbacks; index selects the handler, target is the object it acts on.
class DialogClickDispatcher(
    val index: Int,
    val target: Any?
) : DialogInterface.OnClickListener {

    /**
     * The pressed button, which, is ignored; only index picks the action.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (index) {
            0 -> {
                // Index 0 expects a no-argument function; any other type fails at the call with a
                // ClassCastException.
                @Suppress("UNCHECKED_CAST")
                val fn = target as () -> Unit
                fn()
            }
            else -> {
                (target as DMCCourseListLayout).slideActionController?.setDimmed(true)
            }
        }
    }
}
