/*
 * Popup for naming a sticker folder. It fills the field with the current folder name taken from a
 * new StickerProviderHolder's adapter. That original name goes, along with this layout, to the
 * confirm button's MultiClickListener and to the field's StickerKeyListener. Confirm is enabled
 * only while the trimmed text is non-empty. Cancel is handed to a DelayedClickAction, and after
 * the field takes focus a UiTaskRunnable is posted. hideKeyboard hides the keyboard and closes
 * through the ModalController supplied by setModalController.
 */
package com.belvirix.flexcilnote.ui.modalpopup.sticker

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
import app.ui.callbacks.UiTaskRunnable
import com.belvirix.flexcilnote.edu.R
import app.documents.MultiClickListener
import app.modal.ModalContent
import app.popup2.Dismissable
import app.popup2.ModalController
import app.sticker.StickerProviderHolder
import app.click2.DelayedClickAction
import app.click2.StickerKeyListener
import popup.StrickerPopupListener

class StrickerPopupLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context,attrs),
    ModalContent, Dismissable {
    var inputEdit: AppCompatEditText? = null
    var confirmButton: Button? = null
    var popupListener: StrickerPopupListener? = null

    // The name field and the answers, under the names the confirm button's handler uses.
    val editText: AppCompatEditText? get() = inputEdit
    val listener: StrickerPopupListener? get() = popupListener
    var titleView: TextView? = null

    /**
     * The text is not stored, so calling this before onFinishInflate has looked up titleView does
     * nothing.
     */
    fun setTitle(title: String) {
        titleView?.text = title
    }

    /**
     * DEFAULT_VALUE is 0, so this always returns false.
     */
    override fun canDismiss(): Boolean = DEFAULT_VALUE != 0

    override fun dismiss() = Unit

    var controller: ModalController? = null

    override fun setModalController(controller: ModalController) {
        this.controller = controller
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        titleView = findViewById<View>(R.id.id_title_textview) as? TextView
        val folderName = StickerProviderHolder().getStickerAdapter().getFolderName()
        inputEdit = findViewById<View>(R.id.id_add_stickerfolder) as? AppCompatEditText
        confirmButton = findViewById<View>(R.id.id_confirm) as? Button
        confirmButton?.setOnClickListener(MultiClickListener(this, 8, folderName))
        inputEdit?.setText(folderName)
        // The initial state is set by hand because setText runs before the watcher is added and so
        // does not fire it. An empty folder name leaves confirm disabled.
        confirmButton?.isEnabled = !inputEdit?.text.isNullOrEmpty()
        inputEdit?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Trimming keeps whitespace-only input, such as "  ", from enabling confirm.
                val trimmed = s.toString().trim()
                confirmButton?.isEnabled = trimmed.length > 0
            }
        })
        inputEdit?.setOnKeyListener(StickerKeyListener(this, folderName))
        val cancelButton = findViewById<View>(R.id.id_cancel) as? Button
        cancelButton?.setOnClickListener(DelayedClickAction(0, this))

        inputEdit?.requestFocus()
        post(UiTaskRunnable(3, this))
    }

    fun hideKeyboard() {
        val token = windowToken
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(token, 0)
        controller?.close()
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
