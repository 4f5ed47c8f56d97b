/*
 * Drives a confirm-or-cancel modal with an optional icon, a title, an HTML message and a caution
 * line. onFinishInflate caches the child views in public fields and attaches click handlers to
 * both buttons, and the setters then write into those cached views. Because the setters use ?.,
 * calling them before inflation finishes changes nothing. The ProcessingResultListener and
 * ModalController are only stored here.
 */
package com.belvirix.flexcilnote.ui.modalpopup.sync

import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.click2.DelayedClickAction
import com.belvirix.flexcilnote.edu.R
import app.callbacks2.ProcessingResultListener
import app.modal.ModalContent
import app.popup2.DeleteClickListener
import app.popup2.ModalController

class SyncConfirmPopupWithOverwriteCaustionIconLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), ModalContent {
	@JvmField
	var iconView: ImageView? = null
	@JvmField
	var titleView: TextView? = null
	@JvmField
	var messageView: TextView? = null
	@JvmField
	var confirmButton: Button? = null
	/** The overwrite caution line under the message. */
	@JvmField
	var cautionTextView: TextView? = null
	@JvmField
	var listener: ProcessingResultListener? = null
	@JvmField
	var modalController: ModalController? = null

	fun setTitle(titleRes: Int) {
		titleView?.setText(titleRes)
	}

	fun setTitle(title: String) {
		titleView?.text = title
	}

	/**
	 * The text is parsed as HTML, so tags in msgText show up as styling rather than literal
	 * characters. The flags integer is passed to Html.fromHtml as is.
	 */
	fun setMessageHtml(msgText: String) {
		messageView?.text = Html.fromHtml(msgText, 51)
	}

	override fun onFinishInflate() {
		super.onFinishInflate()
		iconView = findViewById<View>(R.id.id_icon) as? ImageView
		titleView = findViewById<View>(R.id.id_title_textview) as? TextView
		messageView = findViewById<View>(R.id.id_message_textview) as? TextView
		// The caution view is looked up, but no method here sets its text, so what it shows comes
		// from the layout resource.
		cautionTextView = findViewById<View>(R.id.id_caution_textview) as? TextView
		confirmButton = findViewById<View>(R.id.id_confirm) as? Button
		// confirmButton is kept as a field for later access, while the cancel button below stays
		// local to this method.
		confirmButton?.setOnClickListener(DelayedClickAction(3, this))

		val cancelButton = findViewById<View>(R.id.id_cancel) as? Button
		cancelButton?.setOnClickListener(DeleteClickListener(this, 11))
	}

	/**
	 * Null clears the drawable and uses GONE rather than INVISIBLE, so the icon takes no space.
	 * For example, setIcon(null) followed by setIcon(res) shows res again and sets the view back
	 * to VISIBLE.
	 */
	fun setIcon(iconRes: Int?) {
		if (iconRes != null) {
			iconView?.setImageResource(iconRes)
			iconView?.visibility = View.VISIBLE
		} else {
			iconView?.setImageDrawable(null)
			iconView?.visibility = View.GONE
		}
	}
	
	fun setListener(listener: ProcessingResultListener?) {
		this.listener = listener
	}
	
	override fun setModalController(controller: ModalController) {
		this.modalController = controller
	}

	companion object {
		const val defaultCode = 0
	}
}
