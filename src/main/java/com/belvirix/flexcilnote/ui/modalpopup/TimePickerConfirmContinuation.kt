package com.belvirix.flexcilnote.ui.modalpopup

import android.view.View
import android.widget.NumberPicker

class TimePickerConfirmContinuation(
    private val result: String,
    private val layout: TimePickerConfirmPopupContentsLayout,
    private val hourPicker: NumberPicker,
    private val minutePicker: NumberPicker
) {

    fun run() {
        // Only this exact result string recomputes the total and hands it back to the layout; any
        // other value is treated as a finished save and passed to the listener.
        if (result == "EXIST_NEXT_GOAL") {
            // The minute picker counts in steps of ten minutes; the total is in seconds
            val total = (hourPicker.value * 60 * 60) + (minutePicker.value * 10 * 60)
            layout.setTomorrowTargetStudyTime(total)
        } else {
            // Hides the progress bar before the popup closes.
            layout.progressBar?.visibility = View.GONE
            layout.modalController?.dismiss()
            val listener = layout.timePickerListener
            if (listener != null) {
                listener.onSuccess()
            }
        }
    }
}
