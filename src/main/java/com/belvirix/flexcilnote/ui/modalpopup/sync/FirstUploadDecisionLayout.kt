/*
 * Lays out a first-upload prompt with one action group and a cancel Button, each wired after
 * inflation to a click handler that receives this layout. The popup reports canDismiss as false,
 * does nothing on dismiss, and keeps the controller passed to setModalController in a public
 * field.
 */
package com.belvirix.flexcilnote.ui.modalpopup.sync

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import app.ui.callbacks.ClickDispatcher
import com.belvirix.flexcilnote.edu.R
import app.modal.ModalContent
import app.popup2.DeleteClickListener
import app.popup2.Dismissable
import app.popup2.ModalController
import syncconflict.ConflictInfo

class FirstUploadDecisionLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs),  ModalContent, Dismissable {
	@JvmField
	var modalController: ModalController? = null
	/**
	 * This is a public back-press flag. canDismiss here returns false whatever its value is.
	 */
	@JvmField
	var allowBackPress = false

	/**
	 * This marker interface declares no methods, and setActionListener accepts one without storing
	 * it.
	 */
	interface FirstUploadDecisionListener

	override fun canDismiss(): Boolean = false

	override fun dismiss() {
	}

	override fun onFinishInflate() {
		super.onFinishInflate()

		val btnExportFirstUpload = findViewById<View>(R.id.id_do_first_upload) as? ViewGroup
		btnExportFirstUpload?.setOnClickListener(DeleteClickListener(this, 10))

		val btnCancelExport = findViewById<View>(R.id.id_cancel) as? Button
		btnCancelExport?.setOnClickListener(ClickDispatcher(9, this))
	}

	fun setConflictInfo(conflictInfo: ConflictInfo) {
		ArrayList<Any>()
		// Always throws NullPointerException.
		throw NullPointerException()
	}

	fun setActionListener(listener: FirstUploadDecisionListener?) {
	}

	override fun setModalController(controller: ModalController) {
		this.modalController = controller
	}

	companion object {
		const val defaultCode = 0
	}
}
