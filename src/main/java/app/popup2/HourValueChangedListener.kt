package app.popup2

import android.widget.NumberPicker

/**
 * Hour wheel of the study-time picker. The last hour entry is the whole day, so choosing it puts
 * the minute wheel back to zero.
 */
class HourValueChangedListener(
    private val hours: Array<String>,
    private val minutePicker: NumberPicker
) : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {
        if (newVal == hours.size - 1) minutePicker.value = 0
    }
}
