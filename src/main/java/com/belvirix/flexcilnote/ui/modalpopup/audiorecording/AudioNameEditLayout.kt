/*
 * Runs a modal popup for renaming an audio recording. The controller arrives through
 * setModalController, onFinishInflate wires the name field and the buttons, and setAudioSyncInfo
 * pre-fills the current name. Confirm and cancel both close the popup through the stored
 * controller, then report to popupListener: confirm passes the entered text to isValidName, cancel
 * calls onCancel. Confirm is enabled only while the field holds at least one character.
 */
package com.belvirix.flexcilnote.ui.modalpopup.audiorecording

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatEditText
import app.bookmark.AudioBookmarkSync
import app.callback2.NameValidator
import app.modal.ModalContent
import app.popup2.Dismissable
import app.popup2.ModalController
import com.belvirix.flexcilnote.edu.R

class AudioNameEditLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), ModalContent, Dismissable {
    var modalController: ModalController? = null
        private set

    var nameEdit: AppCompatEditText? = null
    var confirmButton: Button? = null
    var popupListener: NameValidator? = null

    /**
     * Always false, and dismiss below does nothing, so the popup closes only through
     * modalController in the button handlers.
     */
    override fun canDismiss(): Boolean = false

    override fun dismiss() {
    }

    override fun setModalController(controller: ModalController) {
        modalController = controller
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        nameEdit = findViewById<View>(R.id.id_edit_audioname) as? AppCompatEditText
        confirmButton = findViewById<View>(R.id.id_confirm) as? Button

        // The controller is dismissed before the listener receives the text, so the listener runs
        // after the popup has been asked to close.
        confirmButton?.setOnClickListener {
            modalController?.dismiss()
            popupListener?.isValidName(nameEdit?.text.toString())
        }

        nameEdit?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                val length = editable?.length ?: 0
                confirmButton?.isEnabled = length > 0
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        (findViewById<View>(R.id.id_cancel) as? Button)?.setOnClickListener {
            modalController?.dismiss()
            popupListener?.onCancel()
        }

        nameEdit?.requestFocus()

        // Shows the soft keyboard once the layout has been attached
        post {
            val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            inputMethodManager?.showSoftInput(nameEdit, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * setText fires the watcher above, so a name such as "Memo" (length 4) enables confirm while
     * an empty name disables it; the cursor then goes to the end.
     */
    fun setAudioSyncInfo(audioSyncInfo: AudioBookmarkSync) {
        val name = audioSyncInfo.name
        nameEdit?.setText(name)
        nameEdit?.setSelection(name.length)
    }
}
