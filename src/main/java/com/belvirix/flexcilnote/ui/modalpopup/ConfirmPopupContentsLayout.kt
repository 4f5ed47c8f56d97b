package com.belvirix.flexcilnote.ui.modalpopup

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.callbacks2.ProcessingResultListener
import app.modal.ModalContent
import app.popup2.ModalController
import app.ui.callbacks.ClickDispatcher
import com.belvirix.flexcilnote.edu.R

/**
 * Modal confirm popup: a title, a message and confirm/cancel buttons. Confirm reports
 * [ProcessingResultListener.onComplete], cancel [ProcessingResultListener.onStart]; both close the popup.
 */
open class ConfirmPopupContentsLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs),
    ModalContent {

    @JvmField var modalController: ModalController? = null
    @JvmField var listener: ProcessingResultListener? = null

    var titleText: TextView? = null
    var messageText: TextView? = null
    var confirmButton: Button? = null
    var cancelButton: Button? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        titleText = findViewById(R.id.id_title)
        messageText = findViewById(R.id.id_message_textview)
        confirmButton = findViewById(R.id.id_confirm)
        cancelButton = findViewById(R.id.id_cancel)
        confirmButton?.setOnClickListener(ClickDispatcher(confirmKind, this))
        cancelButton?.setOnClickListener(app.editor.keyboard.ClickDispatcher(cancelKind, this))
    }

    /** Kinds of the shared click dispatchers that handle this popup's confirm and cancel buttons. */
    protected open val confirmKind: Int get() = 3
    protected open val cancelKind: Int get() = 2

    override fun setModalController(controller: ModalController) {
        modalController = controller
    }

    fun setListener(listener: ProcessingResultListener?) {
        this.listener = listener
    }

    fun setTitle(titleRes: Int) {
        setTitle(context.getString(titleRes))
    }

    /** An empty title hides the title row. */
    fun setTitle(title: String?) {
        titleText?.text = title
        titleText?.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /** [color] is a colour value; null keeps the layout's colour. */
    fun setMessageText(message: String?, color: Int?) {
        messageText?.text = message
        color?.let { messageText?.setTextColor(it) }
    }

    fun setConfirmText(textRes: Int, color: Int?) {
        confirmButton?.setText(textRes)
        color?.let { confirmButton?.setTextColor(it) }
    }

    /** Sets the cancel button's text; [hidden] removes the button. */
    fun setCancelButton(textRes: Int, hidden: Boolean) {
        cancelButton?.setText(textRes)
        cancelButton?.visibility = if (hidden) View.GONE else View.VISIBLE
    }
}
