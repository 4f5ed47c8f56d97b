/*
 * A LinearLayout that finds its query field and clear button by id after inflation. A search, done
 * or Enter action hides the keyboard and passes the text to the SearchActionListener, which
 * decides whether the field loses focus. Focus changes go to OutlineFocusListener and clear-button
 * clicks go to ViewClickDispatcher, each built with this view. The listener must be set through
 * setSearchActionListener.
 */
package com.belvirix.flexcilnote.ui

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import app.callbacks2.OutlineFocusListener
import com.belvirix.flexcilnote.edu.R
import app.mainui.ViewClickDispatcher

class CustomSearchView : LinearLayout {

    /**
     * Null before onFinishInflate, or when the id is missing or is not an AppCompatEditText; every
     * method here then does nothing or returns "null".
     */
    var searchTextView: AppCompatEditText? = null
        private set
    var searchActionListener:SearchActionListener? = null
        private set

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onFinishInflate() {
        super.onFinishInflate()

        searchTextView = findViewById<View>(R.id.id_search_text) as? AppCompatEditText
        searchTextView?.setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Matches IME search or done, or a hardware or numpad Enter key event.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
                    event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || event != null && event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {

                    val inputManager = context.getSystemService(
                        Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputManager.hideSoftInputFromWindow(this@CustomSearchView.windowToken, 0)

                    // Focus is cleared only when the listener returns true; with no listener, ret
                    // stays false and focus stays.
                    var ret = false
                    searchActionListener?.let {
                        ret =  it.onSearchSubmitted(searchTextView?.text.toString(), true)
                    }

                    if (ret) {
                        searchTextView?.clearFocus()
                    }
                }

                // Returns true for every action, matched or not, so no editor action is left to
                // the default handling.
                return true
            }
        })

        searchTextView?.apply {
            onFocusChangeListener = OutlineFocusListener(0, this@CustomSearchView)
        }

        val searchClearBtn = findViewById<View>(R.id.id_clear_text) as? ImageButton
        searchClearBtn?.apply {
            setOnClickListener(ViewClickDispatcher(11, this@CustomSearchView))
        }
    }

    /** The query field itself, for callers that listen to its editor actions and edits. */
    val searchListener: AppCompatEditText? get() = searchTextView

    fun getText():String {
        // A null field gives the string "null", because toString on a null receiver returns that
        // text.
        return searchTextView?.text.toString()
    }

    fun setSearchActionListener(listener: SearchActionListener?) {
        searchActionListener = listener
    }

    fun setText(text: String?) {
        searchTextView?.apply {
            setText(text)
            // Puts the cursor after the new text; null text puts it at 0.
            setSelection(text?.length ?: 0)
        }
    }

    interface SearchActionListener {
        /**
         * Returning true tells the view to clear focus from the field after the submit.
         */
        fun onSearchSubmitted(query: String?, fromAction: Boolean) : Boolean
        fun onSearchFocusChanged(hasFocus: Boolean)
    }
}
