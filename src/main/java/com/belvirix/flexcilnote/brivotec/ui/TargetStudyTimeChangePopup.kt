/*
 * A popup body for a modal that stores the ModalController given through setModalController and,
 * after inflation, wires its close button; the controller is the only state it holds.
 */
package com.belvirix.flexcilnote.brivotec.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.amplifyframework.devmenu.SharedClickListener
import com.belvirix.flexcilnote.edu.R
import app.modal.ModalContent
import app.popup2.ModalController

class TargetStudyTimeChangePopup
    constructor(
        context: Context,
        attrs: AttributeSet?,
    ) : ConstraintLayout(context, attrs),
        ModalContent {
        // Null until setModalController assigns it; it is public, so readers must allow for null.
        var controller: ModalController? = null

        companion object {
            const val STATE_NONE = 0
        }

        override fun setModalController(controller: ModalController) {
            this.controller = controller
        }

        override fun onFinishInflate() {
            // Calling super first finishes inflation so the close button can be found by id below.
            super.onFinishInflate()

            // The close button is optional; when present, its click is handled by SharedClickListener with code 11
            // and this popup.
            findViewById<View>(R.id.id_study_time_change_popup_close_btn)?.setOnClickListener(
                SharedClickListener(11, this),
            )
        }
    }
