/*
 * Shows a confirm popup inside a modal with three choices for disconnecting cloud sync: keep the
 * data, reset it, or cancel. The modal hands over its controller through setModalController. Each
 * button reports its choice to the listener and then dismisses, so the listener runs while the
 * modal is still open.
 */
package com.belvirix.flexcilnote.ui.sync

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.belvirix.flexcilnote.edu.R
import app.modal.ModalContent
import app.popup2.ModalController

class CloudSyncDisconnectConfirmPopupLayout : LinearLayout, ModalContent {
    interface Listener {
        fun onKeepData()
        fun onResetData()
        fun onCancel()
    }

    /**
     * Written only by setModalController; while it is null, a button press still reaches the
     * listener but nothing is dismissed.
     */
    var modalController: ModalController? = null
        private set
    var listener: Listener? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        (findViewById<View>(R.id.id_keep_data) as? Button)?.let {
            // Reached only when the view exists and is a Button; a missing view leaves that choice
            // unwired.
            it.setOnClickListener {
                listener?.onKeepData()
                modalController?.dismiss()
            }
        }
        (findViewById<View>(R.id.id_reset_data) as? Button)?.let {
            it.setOnClickListener {
                listener?.onResetData()
                modalController?.dismiss()
            }
        }
        (findViewById<View>(R.id.id_cancel) as? Button)?.let {
            it.setOnClickListener {
                listener?.onCancel()
                modalController?.dismiss()
            }
        }
    }

    override fun setModalController(controller: ModalController) {
        modalController = controller
    }
}
