/*
 * A popup body for a modal: it keeps the ModalController handed to it, and once its layout
 * inflates it attaches a ViewClickDispatcher to the close button, if the layout has one, and asks
 * StudyMonitoringManager to refresh its monitor data.
 */
package com.belvirix.flexcilnote.brivotec.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.belvirix.flexcilnote.edu.R
import app.mainui.ViewClickDispatcher
import app.modal.ModalContent
import app.popup2.ModalController
import brivotec.StudyMonitoringManager

class ArchievedStudyingGoalPopup
    constructor(
        context: Context,
        attrs: AttributeSet?,
    ) : ConstraintLayout(context, attrs),
        ModalContent {
        // Stays null until setModalController assigns it, so any code that reads it must allow for
        // null.
        var controller: ModalController? = null

        companion object {
            const val STATE_NONE = 0
        }

        interface ActionListener {
        }

        fun setActionListener(actionListener: ActionListener?) {
        }

        override fun setModalController(controller: ModalController) {
            this.controller = controller
        }

        override fun onFinishInflate() {
            super.onFinishInflate()

            findViewById<View>(R.id.id_goal_popup_close_btn)?.setOnClickListener(
                ViewClickDispatcher(10, this),
            )
            // The refresh runs on every inflation, after the close button has been wired.
            StudyMonitoringManager.monitorData.refresh()
        }
    }
