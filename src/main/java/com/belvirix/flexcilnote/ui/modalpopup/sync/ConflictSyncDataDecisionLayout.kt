/*
 * Provides the body of a sync-conflict modal: it reports canDismiss as false and ignores dismiss.
 * After inflation it wires two ViewGroup options and a cancel Button to click handlers, and each
 * handler receives this layout. setModalController only stores the controller in a public field.
 */
package com.belvirix.flexcilnote.ui.modalpopup.sync

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import app.ui.callbacks.ClickDispatcher
import app.click2.DelayedClickAction
import app.editor.keyboard.ClickDispatcher as ViewClickHandler
import com.belvirix.flexcilnote.edu.R
import app.modal.ModalContent
import app.popup2.Dismissable
import app.popup2.ModalController
import syncconflict.ConflictChoice
import syncconflict.ConflictInfo

class ConflictSyncDataDecisionLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), ModalContent, Dismissable {
    @JvmField
    var modalController: ModalController? = null
    
    /**
     * This is the callback shape for a chosen ConflictChoice. setActionListener accepts one but
     * keeps no reference to it.
     */
    interface ConflictDecisionListener {
        fun onDecision(choice: ConflictChoice)
    }

    override fun canDismiss(): Boolean = false

    override fun dismiss() {
    }

    override fun onFinishInflate() {
        // super must run first, because the child views looked up below exist only once inflation
        // has finished.
        super.onFinishInflate()

        // as? gives null for a missing id or a view of another type, so the ?. call then skips
        // that listener instead of throwing a ClassCastException.
        val btnHighPriorityLocalUpload = findViewById<View>(R.id.id_conflict_highpriorty_localupload) as? ViewGroup
        btnHighPriorityLocalUpload?.setOnClickListener(ClickDispatcher(7, this))

        val btnHighPriorityServerDownload = findViewById<View>(R.id.id_conflict_highpriorty_serverdownload) as? ViewGroup
        btnHighPriorityServerDownload?.setOnClickListener(ViewClickHandler(7, this))

        val cancelBtn = findViewById<View>(R.id.id_cancel) as? Button
        cancelBtn?.setOnClickListener(DelayedClickAction(1, this))
    }

    fun setConflictInfo(conflictInfo: ConflictInfo) {
        ArrayList<Any>()
        // Always throws NullPointerException.
        throw NullPointerException()
    }

    fun setActionListener(listener: ConflictDecisionListener?) {
    }

    override fun setModalController(controller: ModalController) {
        this.modalController = controller
    }

    companion object {
        const val defaultCode = 0
    }
}
