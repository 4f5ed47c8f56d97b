/*
 * Shows a template-deletion notice whose only control is a confirm Button, wired to a click
 * handler that receives this layout. Whether the popup may be dismissed follows allowBackPress,
 * which starts false and can be set through setAllowBackPress or the public field. dismiss itself
 * does nothing.
 */
package com.belvirix.flexcilnote.ui.modalpopup.template

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import app.ui.callbacks.ClickDispatcher
import com.belvirix.flexcilnote.edu.R
import app.modal.ModalContent
import app.popup2.Dismissable
import app.popup2.ModalController

class NoticeDeleteTemplatePopupLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs),  ModalContent, Dismissable {
	@JvmField
	var modalController: ModalController? = null
	@JvmField
	var allowBackPress = false

	/**
	 * canDismiss reads the flag on every call, so a change made while the popup is shown applies
	 * at the next check.
	 */
	override fun canDismiss(): Boolean = allowBackPress

	override fun dismiss() {
	}

	override fun onFinishInflate() {
		super.onFinishInflate()

		val confirmButton = findViewById<View>(R.id.id_confirm) as? Button
		confirmButton?.setOnClickListener(ClickDispatcher(10, this))
	}
	
	fun setAllowBackPress(allow: Boolean) {
		this.allowBackPress = allow
	}
	
	override fun setModalController(controller: ModalController) {
		this.modalController = controller
	}

	companion object {
		const val defaultCode = 0
	}
}
