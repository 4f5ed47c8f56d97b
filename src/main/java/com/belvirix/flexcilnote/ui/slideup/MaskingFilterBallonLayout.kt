/*
 * Wires three masking-filter buttons so that a tap on any of them calls
 * PopupCloseListener.onPopupClose with the tapped button, which lets the listener tell them apart.
 * The listener is read at tap time, so taps made before setListener do nothing.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import com.belvirix.flexcilnote.edu.R
import app.listener.PopupCloseListener

class MaskingFilterBallonLayout constructor(
	context: Context,
	attributeSet: AttributeSet?,
) : LinearLayout(context, attributeSet) {

	companion object {
		const val DEFAULT_INDEX = 0
	}

	var maskingFilterListener: PopupCloseListener? = null

	override fun onFinishInflate() {
		super.onFinishInflate()
		// If a button id is not found, that button is simply left unwired.
		findViewById<Button>(R.id.id_masking_filter_page)?.let { button ->
			button.setOnClickListener { maskingFilterListener?.onPopupClose(button) }
		}
		findViewById<Button>(R.id.id_masking_filter_score_high)?.let { button ->
			button.setOnClickListener { maskingFilterListener?.onPopupClose(button) }
		}
		findViewById<Button>(R.id.id_masking_filter_score_low)?.let { button ->
			button.setOnClickListener { maskingFilterListener?.onPopupClose(button) }
		}
	}

	/**
	 * Replaces any earlier listener. Buttons that are already wired pick up the new one on their
	 * next tap.
	 */
	fun setListener(listener: PopupCloseListener) {
		maskingFilterListener = listener
	}
}
