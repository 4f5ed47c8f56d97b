/*
 * Routes IME editor actions to one of four input views, chosen by the action code given at
 * construction. Returning true consumes the action, so the keyboard's default behaviour for it is
 * skipped.
 */
package app.passwordinput

import android.content.Context
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.view.ViewGroup
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailInputLayout
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailVerifyLayout
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduPasswordInputUILayout
import com.belvirix.flexcilnote.ui.CustomSearchView

class EditorActionListener2(
    private val layout: ViewGroup?,
    private val action: Int
) : TextView.OnEditorActionListener {
    override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // The action code decides the cast, so a layout of the wrong type, or a null one, throws
        // at the cast instead of returning false.
        return when (action) {
            0 -> {
                val instance : BelvirixEduEmailInputLayout = layout as BelvirixEduEmailInputLayout
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (instance.nextButton?.isEnabled == true) {
                        instance.onNextStep()
                    }
                    // NEXT is consumed even when nextButton is disabled or null, so focus does not
                    // move on to another field.
                    true
                } else {
                    false
                }
            }
            1 -> {
                val instance : BelvirixEduEmailVerifyLayout = layout as BelvirixEduEmailVerifyLayout
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (instance.submitButton?.isEnabled == true) {
                        instance.submitCode()
                    }
                    // The same rule applies here: NEXT is consumed whether or not submitButton
                    // lets the code be submitted.
                    true
                } else {
                    false
                }
            }
            2 -> {
                val instance : BelvirixEduPasswordInputUILayout = layout as BelvirixEduPasswordInputUILayout
                // handleKeyAction's own return value decides whether the action is consumed.
                instance.handleKeyAction(actionId)
            }
            else -> {
                val instance : CustomSearchView = layout as CustomSearchView
                // This branch consumes every action, but only SEARCH does any work.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    val context = instance.context
                    val windowToken = instance.windowToken
                    val service = context.getSystemService(Context.INPUT_METHOD_SERVICE)
                    (service as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
                    val searchActionListener = instance.searchActionListener
                    if (searchActionListener != null) {
                        val textView2 = instance.searchTextView
                        searchActionListener.onSearchSubmitted(textView2?.text.toString(), true)
                    }
                }
                true
            }
        }
    }
}
