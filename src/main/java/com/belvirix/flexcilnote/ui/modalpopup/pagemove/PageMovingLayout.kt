/*
 * Page-number entry popup. After inflation it looks up its hint view, number field and buttons. It
 * wires the confirm button to a ClickDispatcher and the keyboard's editor action to a
 * PageMovingEditorListener, then shows the soft keyboard on the focused field. Both handlers
 * receive this layout and read the field, hint view, page count and callback through the read-only
 * properties below. The hosting ModalController must be supplied through setModalController; until
 * then, cancel and dismissPopup only hide the keyboard.
 */
package com.belvirix.flexcilnote.ui.modalpopup.pagemove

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
import app.editor.keyboard.ClickDispatcher
import com.belvirix.flexcilnote.edu.R
import kotlin.math.max
import app.modal.ModalContent
import app.pagemove.PageMovingEditorListener
import app.pagemove.PageSelectionCallback
import app.popup2.ModalController

class PageMovingLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs),
    ModalContent {
    var controller: ModalController? = null
    var actionListener: PageSelectionCallback? = null

    @JvmField
    var maxPage: Int = DEFAULT_VALUE
    var pageNumberEdit: AppCompatEditText? = null
    var confirmButton: Button? = null
    var hintView: TextView? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        hintView = findViewById<View>(R.id.id_sub_textview) as? TextView
        updateHint()
        pageNumberEdit = findViewById<View>(R.id.id_edit_pagenum) as? AppCompatEditText
        confirmButton = findViewById<View>(R.id.id_confirm) as? Button
        confirmButton?.setOnClickListener(ClickDispatcher(5, this))
        pageNumberEdit?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Confirm is enabled only while the field holds at least one character. Every edit
                // also resets the hint view to the standard text and main color, overwriting any
                // text or color set on it before.
                val length = s?.length ?: 0
                confirmButton?.isEnabled = length > 0
                hintView?.setText(R.string.pagemove_edit_hint)
                hintView?.setTextColor(resources.getColor(R.color.color_modal_maintext, null))
            }
        })
        pageNumberEdit?.setOnEditorActionListener(PageMovingEditorListener(this))
        val cancelButton = findViewById<View>(R.id.id_cancel) as? Button
        cancelButton?.setOnClickListener {
            hideKeyboard()
        }

        // Focus is taken at once, but showSoftInput is posted so it runs on a later pass of the UI
        // thread rather than during inflation.
        pageNumberEdit?.requestFocus()
        post {
            // bring up the keyboard for the focused page number field
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            pageNumberEdit?.let { imm.showSoftInput(it, 0) }
        }
    }

    /**
     * Hides the soft keyboard for this view's window, then closes the popup through the
     * controller. Both the cancel button and dismissPopup end here.
     */
    fun hideKeyboard() {
        val token = windowToken
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(token, 0)
        controller?.close()
    }

    // The names the confirm button's handler (ClickDispatcher 5) reads the fields by.
    val pageInput: AppCompatEditText? get() = pageNumberEdit
    val messageView: TextView? get() = hintView
    val pageCount: Int get() = maxPage
    val pageSelectionCallback: PageSelectionCallback? get() = actionListener

    /** Closes the popup (and the keyboard) once a valid page was chosen. */
    fun dismissPopup() = hideKeyboard()

    override fun setModalController(controller: ModalController) {
        this.controller = controller
    }

    fun setMaxPage(maxPage: Int) {
        this.maxPage = maxPage
        updateHint()
    }

    /**
     * Shows the allowed range as the field's hint, with a floor of 1: a maxPage of 0 gives "1 -
     * 1", and 250 gives "1 - 250". Nothing happens while the field is still null.
     */
    fun updateHint() {
        val editText = pageNumberEdit ?: return
        val max = max(1, this.maxPage)
        val hint = String.format("1 - %d", max)
        editText.hint = hint
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
