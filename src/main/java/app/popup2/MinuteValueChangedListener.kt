package app.popup2

import android.widget.NumberPicker

/** Minute wheel of the study-time picker: with the whole day chosen, minutes stay at zero. */
class MinuteValueChangedListener(
    private val minutePicker: NumberPicker,
    private val hourPicker: NumberPicker
) : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {
        if (hourPicker.value == hourPicker.maxValue) minutePicker.value = 0
    }
}
