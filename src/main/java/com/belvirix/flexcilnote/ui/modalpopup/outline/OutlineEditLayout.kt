/*
 * Runs a modal popup for editing an outline entry made of a title and a page number. After
 * setModalController and inflation, two text watchers keep the confirm button in step with one
 * rule: the title must be non-empty and the page must parse to an integer from 1 to maxPage.
 * Confirm closes the popup and hands the parsed page and the title to popupListener.onSelect;
 * cancel only closes it. maxPage is read at each check, so a change to it takes effect at the next
 * edit of either field.
 */
package com.belvirix.flexcilnote.ui.modalpopup.outline

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import app.actions.ActionHandler
import app.modal.ModalContent
import app.popup2.Dismissable
import app.popup2.ModalController
import com.belvirix.flexcilnote.edu.R

class OutlineEditLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), ModalContent, Dismissable {
    var modalController: ModalController? = null
        private set

    var titleView: TextView? = null
    var outlineEdit: AppCompatEditText? = null
    var pageNumEdit: AppCompatEditText? = null
    var pageRangeView: TextView? = null
    var confirmButton: Button? = null
    var popupListener: ActionHandler? = null
    var newOutline: Boolean = false
    /**
     * Upper bound for valid page numbers; with the default 1, only page "1" passes.
     */
    var maxPage: Int = 1

    /**
     * Always false; dismiss does nothing, and closing happens only through modalController.
     */
    override fun canDismiss(): Boolean = false

    override fun dismiss() {
    }

    override fun setModalController(controller: ModalController) {
        modalController = controller
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        titleView = findViewById<View>(R.id.id_outline_edit_title) as? TextView
        outlineEdit = findViewById<View>(R.id.id_edit_outline) as? AppCompatEditText
        pageNumEdit = findViewById<View>(R.id.id_outline_pagenum) as? AppCompatEditText
        pageRangeView = findViewById<View>(R.id.id_textview_pagerange) as? TextView
        confirmButton = findViewById<View>(R.id.id_confirm) as? Button

        confirmButton?.setOnClickListener {
            modalController?.dismiss()
            // A page that does not parse falls back to 0, although the button is enabled only for
            // valid pages.
            popupListener?.onSelect(pageNumEdit?.text.toString().toIntOrNull() ?: 0, outlineEdit?.text.toString())
        }

        outlineEdit?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                val length = editable?.length ?: 0
                val pageValid = isValidPageNumber(pageNumEdit?.text?.toString())
                confirmButton?.isEnabled = length > 0 && pageValid
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Mirrors the title watcher so that editing either field re-evaluates both conditions;
        // with maxPage 10, typing "12" disables confirm even when a title is present.
        pageNumEdit?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                val pageText = editable?.toString()
                val pageValid = isValidPageNumber(pageText)
                val outlineLength = outlineEdit?.text?.toString()?.length ?: 0
                confirmButton?.isEnabled = pageValid && outlineLength > 0
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // When the page field gains focus holding the default "1" or nothing, its whole text is
        // selected so the next digit replaces it instead of being appended.
        pageNumEdit?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                val pageText = pageNumEdit?.text?.toString()
                if (pageText == "1" || pageText?.isEmpty() == true) {
                    pageNumEdit?.setSelection(0, pageText?.length ?: 0)
                }
            }
        }

        (findViewById<View>(R.id.id_cancel) as? Button)?.setOnClickListener {
            modalController?.dismiss()
        }

        outlineEdit?.requestFocus()

        // Shows the soft keyboard once the layout has been attached
        post {
            val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            inputMethodManager?.showSoftInput(outlineEdit, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * Null, non-numeric or out-of-Int-range text fails parsing and returns false; with maxPage 5,
     * "3" passes while "0" and "6" fail.
     */
    private fun isValidPageNumber(pageText: String?): Boolean {
        val pageNum = pageText?.toIntOrNull() ?: return false
        return pageNum in 1..maxPage
    }
}
