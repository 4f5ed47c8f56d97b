/*
 * Sets up three number pickers for year, month and day, each starting at today's date, and hands
 * confirm and cancel to shared click listeners built with this layout. The year runs from the
 * current year to ten years later. Month and day have fixed ranges, so a day its month lacks can
 * still be chosen. The modal container passes in its controller when it adds the page.
 */
package com.belvirix.flexcilnote.ui.modalpopup

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.NumberPicker
import app.modal.ModalContent
import app.popup2.DeleteClickListener
import app.popup2.ModalController
import com.amplifyframework.devmenu.TargetClickListener
import com.belvirix.flexcilnote.edu.R
import java.util.Calendar

/**
 * Modal year/month/day picker of the D-Day popup. Confirm reports the picked day (local midnight,
 * in milliseconds; null for a day that does not exist) and closes; cancel only closes.
 */
class DatePickerConfirmPopupContentsLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs),
    ModalContent {

    interface PopupCallback {
        fun onDateSelected(date: Long?)
    }

    /**
     * Adds nothing to PopupCallback; the setter accepts only this type but stores it as the wider
     * one.
     */
    interface DateSelectedListener : PopupCallback

    @JvmField var modalController: ModalController? = null
    @JvmField var datePickerListener: PopupCallback? = null

    var yearPicker: NumberPicker? = null
    var monthPicker: NumberPicker? = null
    var dayPicker: NumberPicker? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        val today = Calendar.getInstance()
        val year = today.get(Calendar.YEAR)
        yearPicker = findViewById<NumberPicker>(R.id.id_yearpicker)?.apply {
            minValue = year
            maxValue = year + YEARS_AHEAD
            value = year
        }
        monthPicker = findViewById<NumberPicker>(R.id.id_monthpicker)?.apply {
            minValue = 1
            maxValue = 12
            // Calendar counts months from zero, so March reads 2 and is shown as 3.
            value = today.get(Calendar.MONTH) + 1
        }
        dayPicker = findViewById<NumberPicker>(R.id.id_daypicker)?.apply {
            minValue = 1
            // The day range is not tied to the month: 31 stays reachable when February is picked.
            maxValue = 31
            value = today.get(Calendar.DAY_OF_MONTH)
        }
        findViewById<View>(R.id.id_confirm)?.setOnClickListener(TargetClickListener(24, this))
        findViewById<View>(R.id.id_cancel)?.setOnClickListener(DeleteClickListener(this, 2))
    }

    override fun setModalController(controller: ModalController) {
        modalController = controller
    }

    fun setDatePickerListener(listener: DateSelectedListener?) {
        datePickerListener = listener
    }

    companion object {
        /** How many years after this one the exam date may lie. */
        private const val YEARS_AHEAD = 10
    }
}
