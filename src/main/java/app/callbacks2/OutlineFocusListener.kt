/*
 * Routes a focus change by kind: 0 treats target as a CustomSearchView and reports whether its
 * search text view holds focus, and 1 treats it as an OutlineEditLayout and hides its popup when
 * focus arrives; other kinds do nothing, and a target of the wrong type fails the cast.
 */
package app.callbacks2

import android.view.View
import com.belvirix.flexcilnote.ui.CustomSearchView
import com.belvirix.flexcilnote.ui.modalpopup.outline.OutlineEditLayout

class OutlineFocusListener(
    val kind: Int,
    val target: Any
) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        when (kind) {
            0 -> {
                val search = target as CustomSearchView
                val namedListener = search.searchActionListener
                if (namedListener != null) {
                    val searchTextView = search.searchTextView
                    // The value reported is read from searchTextView at this moment, not from the
                    // hasFocus argument.
                    namedListener.onSearchFocusChanged(searchTextView != null && searchTextView.hasFocus())
                }
            }
            1 -> {
                val editLayout = target as OutlineEditLayout
                if (hasFocus) {
                    val listener = editLayout.popupListener
                    if (listener != null) {
                        listener.onHide()
                    }
                }
            }
        }
    }
}
