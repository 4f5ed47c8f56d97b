/*
 * Builds a first-sync choice modal with three ViewGroup options and a cancel Button. After
 * inflation, each control gets a click handler that receives this layout. The listener set through
 * setActionListener is where ConflictChoice values are reported, and dismiss sends it
 * ConflictChoice.CANCEL, so dismissing counts as cancelling. canDismiss still returns false.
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
import app.popup2.DeleteClickListener
import app.popup2.Dismissable
import app.popup2.ModalController
import syncconflict.ConflictChoice
import syncconflict.ConflictInfo

class FirstSyncDecisionLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs),  ModalContent, Dismissable {
	
	@JvmField
	var modalController: ModalController? = null
	
	interface FirstSyncDecisionListener {
		fun onDecision(choice: ConflictChoice)
	}

	/**
	 * The public field and setActionListener share this slot. Whichever wrote last decides who
	 * hears the decisions.
	 */
	@JvmField
	var actionListener: FirstSyncDecisionListener? = null

	override fun canDismiss(): Boolean = false

	override fun dismiss() {
		// With no listener the ?. call does nothing, so the cancel is not reported. With a
		// listener, each dismiss call delivers one CANCEL, so two calls report it twice.
		actionListener?.onDecision(ConflictChoice.CANCEL)
	}

	override fun onFinishInflate() {
		super.onFinishInflate()
		// Each lookup uses as? and ?., so a missing or mistyped view leaves only that option
		// without a handler. The remaining controls are still wired.
		val btnLocalUpload = findViewById<View>(R.id.id_conflict_highpriorty_localupload) as? ViewGroup
		btnLocalUpload?.setOnClickListener(DeleteClickListener(this, 9))

		val btnRemoteDownload = findViewById<View>(R.id.id_conflict_highpriorty_serverdownload) as? ViewGroup
		btnRemoteDownload?.setOnClickListener(ClickDispatcher(8, this))

		val btnMerge = findViewById<View>(R.id.id_conflict_merge) as? ViewGroup
		btnMerge?.setOnClickListener(ViewClickHandler(8, this))
		
		val cancelBtn = findViewById<View>(R.id.id_cancel) as? Button
		cancelBtn?.setOnClickListener(DelayedClickAction(2, this))
	}

	/**
	 * The shrunk build kept only a null dereference here (its callers pass no conflict info), which
	 * stopped the popup from ever showing; the layout has no list of conflicting documents to fill.
	 */
	fun setConflictInfo(conflictInfo: ConflictInfo?) {
		ArrayList<Any>()
	}

	fun setActionListener(listener: FirstSyncDecisionListener?) {
		this.actionListener = listener
	}
	
	override fun setModalController(controller: ModalController) {
		this.modalController = controller
	}

	companion object {
		const val defaultCode = 0
	}
}
