package com.belvirix.flexcilnote.ui.modalpopup

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import app.modal.ModalContent
import app.popup2.ModalController

/** Modal popup that invites the user to sign in to the education account; its buttons close it. */
class SconnInducePopupLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), ModalContent {

    @JvmField var modalController: ModalController? = null

    override fun setModalController(controller: ModalController) {
        modalController = controller
    }
}
