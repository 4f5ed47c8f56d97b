package com.belvirix.flexcilnote.ui.modalpopup

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import app.modal.ModalContent
import app.popup2.CoverCheckListener
import app.popup2.DeleteClickListener
import app.popup2.ModalController
import app.ui.callbacks.ClickDispatcher
import com.amplifyframework.devmenu.TargetClickListener
import com.belvirix.flexcilnote.edu.R
import java.text.DateFormat
import java.util.Date

/**
 * D-Day popup of My Page: exam name, exam date, an encouragement message and whether to show it.
 * The set button sends them to the education backend; the date row opens the date picker.
 */
class DDaySettingPopupContentsLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs),
    ModalContent {

    interface DDaySettingListener {
        /** The D-Day was saved. */
        fun onConfirm()

        /** The date row was tapped; the host shows the date picker. */
        fun onClose()
    }

    @JvmField
    var modalController: ModalController? = null

    @JvmField
    var listener: DDaySettingListener? = null

    @JvmField
    var progressBar: View? = null

    var dDaySetButton: Button? = null
    var examNameEdit: TextView? = null
    var encouragementEdit: TextView? = null
    var showEncouragementCheck: CheckBox? = null
    private var examDateText: TextView? = null

    var showEncouragement: Boolean = false

    /** Exam date in milliseconds; today until the user or the stored D-Day sets one. */
    var examDate: Long = System.currentTimeMillis()
        private set

    override fun onFinishInflate() {
        super.onFinishInflate()
        examNameEdit = findViewById(R.id.id_d_day_exam_name)
        encouragementEdit = findViewById(R.id.id_d_day_encouragement)
        showEncouragementCheck = findViewById(R.id.id_d_day_show_encouragement)
        showEncouragementCheck?.setOnCheckedChangeListener(CoverCheckListener(0, this))
        examDateText = findViewById(R.id.id_d_day_exam_date)
        examDateText?.setOnClickListener(ClickDispatcher(4, this))
        progressBar = findViewById(R.id.id_d_day_progress)
        dDaySetButton = findViewById(R.id.id_confirm)
        dDaySetButton?.setOnClickListener(TargetClickListener(23, this))
        findViewById<Button>(R.id.id_cancel)?.setOnClickListener(DeleteClickListener(this, 1))
        setExamDate(examDate)
    }

    fun setExamDate(date: Long) {
        examDate = date
        examDateText?.text = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(date))
    }

    fun setDDaySettingListener(listener: DDaySettingListener?) {
        this.listener = listener
    }

    override fun setModalController(controller: ModalController) {
        modalController = controller
    }
}
