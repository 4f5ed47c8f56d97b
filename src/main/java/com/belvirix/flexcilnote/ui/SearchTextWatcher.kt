/*
 * Forwards each edit of the search field to the search view's listener. It reads the text from
 * searchTextView, not from the changed sequence passed in.
 */
package com.belvirix.flexcilnote.ui

import android.text.Editable
import android.text.TextWatcher

class SearchTextWatcher(
    private val searchView: CustomSearchView
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        searchView.searchActionListener?.onSearchSubmitted(searchView.searchTextView?.text.toString(), false)
    }

    override fun afterTextChanged(s: Editable) {}
}
