/*
 * A LinearLayout, inflatable from XML, that can serve as modal content; it keeps no reference to
 * the modal controller it receives.
 */
package com.belvirix.flexcilnote.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import app.modal.ModalContent
import app.popup2.ModalController

class BelvirixServerPopupLayout : LinearLayout, ModalContent{

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun setModalController(controller: ModalController) {
    }
}
