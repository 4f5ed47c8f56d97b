/*
 * Lets the user pick a study target as whole hours from 0 to 24 plus minutes in steps of ten,
 * starting from the cached daily goal. On confirm, the choice is converted to seconds and sent
 * through EduClient on an IO coroutine. It goes as today's target if the cached data shows none
 * was set yet, and otherwise as tomorrow's. Each result callback switches to the main thread,
 * hides the progress bar and tells the TimePickerConfirmListener; only success also dismisses the
 * popup. The host supplies the controller and listener through setters, and while either is null
 * those calls are skipped.
 */
package com.belvirix.flexcilnote.ui.modalpopup

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.NumberPicker
import android.widget.ProgressBar
import android.widget.TextView
import app.callbacks2.ProcessingResultListener
import com.amplifyframework.devmenu.TargetClickListener
import com.belvirix.flexcilnote.edu.R
import app.education2.EduClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.modal.ModalContent
import app.popup2.HourValueChangedListener
import app.popup2.MinuteValueChangedListener
import app.popup2.ModalController
import brivotec.StudyMonitoringManager

class TimePickerConfirmPopupContentsLayout : ModalContent, FrameLayout {

    /**
     * Used only to close the popup after a successful save; if it is never set, the popup stays
     * open after success.
     */
    var modalController: ModalController? = null
        private set
    var timePickerListener : TimePickerConfirmListener? = null
        private set
    /**
     * Assigned and hidden at the end of onFinishInflate; every request callback hides it again
     * through a safe call.
     */
    var progressBar : ProgressBar? = null

    companion object {
        const val DEFAULT_INDEX = 0
    }

    interface TimePickerListener {
        fun onTimeSaved(message: String)
        fun onError(message: String)
        fun onCancel()
        fun onDismiss()
    }

    /** What the host hears about the target time request: saved, error or failure. */
    interface TimePickerConfirmListener {
        fun onSuccess()
        fun onError(errorMessage: String)
        fun onFail(failMessage: String)
        fun showTargetStudyTimePopup()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Takes the target in seconds. Both failure callbacks report through onError, so onFail is
     * never reached from here, and success dismisses the popup before calling onSuccess.
     */
    fun setTomorrowTargetStudyTime(targetTimeInSec: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            EduClient.putTomorrowTargetStudyTime(context!!, targetTimeInSec, {
                CoroutineScope(Dispatchers.Main).launch {
                    progressBar?.visibility = View.GONE
                    modalController?.dismiss()
                    timePickerListener?.onSuccess()
                }
            }, { msg ->
                CoroutineScope(Dispatchers.Main).launch {
                    progressBar?.visibility = View.GONE
                    timePickerListener?.onError(msg)
                }
            }, { msg ->
                CoroutineScope(Dispatchers.Main).launch {
                    progressBar?.visibility = View.GONE
                    timePickerListener?.onError(msg)
                }
            }, false)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()


        val hourPicker = this.findViewById<NumberPicker>(R.id.id_hourpicker)
        val arrayHour = arrayOf(
            "0시간",
            "1시간",
            "2시간",
            "3시간",
            "4시간",
            "5시간",
            "6시간",
            "7시간",
            "8시간",
            "9시간",
            "10시간",
            "11시간",
            "12시간",
            "13시간",
            "14시간",
            "15시간",
            "16시간",
            "17시간",
            "18시간",
            "19시간",
            "20시간",
            "21시간",
            "22시간",
            "23시간",
            "24시간"
        )

        val minutePicker = this.findViewById<NumberPicker>(R.id.id_minutepicker)
        hourPicker.apply {
            minValue = 0
            // Each index equals its hour, so maxValue is 24 and index 24 means twenty-four hours.
            maxValue = arrayHour.size -1
            displayedValues = arrayHour
            wrapSelectorWheel = true
            setOnValueChangedListener(HourValueChangedListener(arrayHour, minutePicker))
        }

        val arrayMinute = arrayOf("00분", "10분", "20분", "30분", "40분", "50분")
        minutePicker.apply {
            minValue = 0
            // Each index stands for ten minutes, so index 3 means thirty minutes.
            maxValue = arrayMinute.size -1
            displayedValues = arrayMinute
            wrapSelectorWheel = true
            setOnValueChangedListener(MinuteValueChangedListener(minutePicker, hourPicker))
        }

        // Falls back to 600 seconds when nothing is cached. For example, 600 s is 10 minutes,
        // giving Pair(0, 10): hour 0 and minute index 1. 5400 s is 90 minutes, giving Pair(1, 30):
        // hour 1 and index 3. Minutes that are not a multiple of ten round down, so 25 minutes
        // selects index 2.
        val targetStudyTimeInSec = StudyMonitoringManager.getCachedData()?.goalDailyCurrentTimeLength ?: 600
        val calculatedHMTime = (targetStudyTimeInSec/60).let { minutes ->
            Pair(minutes/60, minutes%60)
        }
        try {
            hourPicker.value = calculatedHMTime.first
            minutePicker.value = calculatedHMTime.second/10
        } catch (e: Exception) {
            // a value outside the picker range is ignored
        }

        // The click listener is attached only when this view is a Button; any other view type
        // leaves confirm without a handler.
        this.findViewById<View>(R.id.id_confirm)?.let { confirmButton ->
            (confirmButton as? Button)?.setOnClickListener {
                CoroutineScope(Dispatchers.IO).launch {
                    // When nothing is cached, cachedData is null, so the else branch sends the
                    // time as tomorrow's target.
                    val cachedData = StudyMonitoringManager.getCachedData()
                    // today's target is sent only when it has not been set yet, otherwise it goes to tomorrow
                    if (cachedData != null && !cachedData.isTodayTargetSet) {
                        // Hours times 3600 plus minute index times 600; for example, hour 1 with
                        // index 3 gives 3600 + 1800 = 5400 seconds.
                        val targetTimeInSec = hourPicker.value * 60 * 60 + minutePicker.value * 600
                        EduClient.putTargetStudyTime(context!!, targetTimeInSec, {
                            CoroutineScope(Dispatchers.Main).launch {
                                progressBar?.visibility = View.GONE
                                modalController?.dismiss()
                                timePickerListener?.onSuccess()
                            }
                        }, { msg ->
                            CoroutineScope(Dispatchers.Main).launch {
                                progressBar?.visibility = View.GONE
                                timePickerListener?.onError(msg)
                            }
                        }, { errorMessage ->
                            CoroutineScope(Dispatchers.Main).launch {
                                progressBar?.visibility = View.GONE
                                timePickerListener?.onError(errorMessage)
                            }
                        }, false)
                    } else {
                        // Uses the same seconds formula as the today branch, and
                        // setTomorrowTargetStudyTime launches its own IO coroutine for the
                        // request.
                        setTomorrowTargetStudyTime(hourPicker.value * 60 * 60 + minutePicker.value * 600)
                    }
                }
            }
        }

        this.findViewById<TextView>(R.id.id_time_picker_close_btn)?.let { closeBtn ->
            closeBtn.setOnClickListener(TargetClickListener(27, this))
        }

        this.progressBar = this.findViewById<ProgressBar>(R.id.id_time_picker_progress_dialog)
        this.progressBar?.visibility = View.GONE
    }

    /**
     * Without this call, the success paths cannot dismiss the popup.
     */
    override fun setModalController(controller: ModalController) {
        modalController = controller
    }

    /**
     * Must be set before the user confirms; the callbacks call it through a safe call, so results
     * that arrive earlier are dropped.
     */
    fun setTimePickerListener(listener: TimePickerConfirmListener) {
        this.timePickerListener = listener
    }

    fun setListener(listener: ProcessingResultListener) {
    }



}
