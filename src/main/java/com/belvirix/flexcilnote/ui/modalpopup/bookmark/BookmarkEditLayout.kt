/*
 * Runs a modal popup for naming a new bookmark or renaming an existing one. The controller arrives
 * through setModalController, onFinishInflate finds the views and attaches handlers, and
 * setBookmarkInfo then picks the mode from whether a bookmark was given. Confirm closes the popup
 * and passes the entered text to popupListener.matches, while cancel only closes it without
 * telling the listener. Confirm stays disabled whenever the field is empty.
 */
package com.belvirix.flexcilnote.ui.modalpopup.bookmark

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatEditText
import app.match.StringMatcher
import app.modal.ModalContent
import app.popup2.Dismissable
import app.popup2.ModalController
import bookmark.Bookmark
import com.belvirix.flexcilnote.edu.R

class BookmarkEditLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), ModalContent, Dismissable {
    var modalController: ModalController? = null
        private set

    var bookmarkEdit: AppCompatEditText? = null
    var confirmButton: Button? = null
    var popupListener: StringMatcher? = null
    var isNewBookmark: Boolean = false

    /**
     * Always false and dismiss does nothing, so closing happens only through modalController in
     * the button handlers.
     */
    override fun canDismiss(): Boolean = false

    override fun dismiss() {
    }

    override fun setModalController(controller: ModalController) {
        modalController = controller
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        bookmarkEdit = findViewById<View>(R.id.id_edit_bookmark) as? AppCompatEditText
        confirmButton = findViewById<View>(R.id.id_confirm) as? Button

        confirmButton?.setOnClickListener {
            modalController?.dismiss()
            popupListener?.matches(bookmarkEdit?.text.toString())
        }

        // Runs on every edit, including the setText call made from setBookmarkInfo.
        bookmarkEdit?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                val length = editable?.length ?: 0
                confirmButton?.isEnabled = length > 0
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        (findViewById<View>(R.id.id_cancel) as? Button)?.setOnClickListener {
            modalController?.dismiss()
        }

        bookmarkEdit?.requestFocus()

        // Shows the soft keyboard once the layout has been attached
        post {
            val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            inputMethodManager?.showSoftInput(bookmarkEdit, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * For null the field stays empty and setText is never called, so the watcher does not fire and
     * confirm has to be disabled here by hand; for a bookmark named "Ch1", setText triggers the
     * watcher, which enables confirm, and the cursor lands after the third character.
     */
    fun setBookmarkInfo(bookmark: Bookmark?) {
        if (bookmark == null) {
            isNewBookmark = true
            confirmButton?.isEnabled = false
        } else {
            val bookmarkName = bookmark.name
            bookmarkEdit?.setText(bookmarkName)
            bookmarkEdit?.setSelection(bookmarkName.length)
            isNewBookmark = false
        }
    }
}
