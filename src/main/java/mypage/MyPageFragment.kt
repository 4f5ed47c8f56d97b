package mypage

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.callback.BaseFileFragment
import app.mainui.ViewClickDispatcher
import app.mypage.DDayBinder
import app.mypage.DDayDataCoroutine
import app.mypage.MyPageListener
import brivotec.StudyMonitoringManager
import brivotec.StudyTimeSettingData
import com.amplifyframework.devmenu.SharedClickListener
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.filemanager.mypage.MyPageStudyTimeProgressBar
import kotlinx.coroutines.launch
import response.EduDDayGetResponse
import java.util.concurrent.TimeUnit

/**
 * My Page (study dashboard): the D-Day countdown with its exam name and encouragement, today's
 * study time against the target study time, a button to edit the D-Day and one to change the
 * target study time. Edits go through [myPageListener], which the main screen sets with
 * [setCallback].
 */
class MyPageFragment : BaseFileFragment() {
    var myPageListener: MyPageListener? = null
        private set

    var progressView: View? = null
    var titleView: TextView? = null
    var descView: TextView? = null
    private var dDayCountView: TextView? = null
    private var studyTimeProgress: MyPageStudyTimeProgressBar? = null
    private var targetTimeText: TextView? = null

    /** The server's showMessage flag as last bound; see DDayBinder. */
    var hideDescription = false

    /** Exam date (epoch ms) last shown. */
    var dDayOption: Long = 0L
        private set

    /** Exam name view, as handed to the D-Day setting popup. */
    val titleText: TextView? get() = titleView

    /** Encouragement view, as handed to the D-Day setting popup. */
    val dateText: TextView? get() = descView

    /** The encouragement flag handed to the D-Day setting popup. */
    val dDayDate: Boolean get() = hideDescription

    fun setCallback(listener: MyPageListener) {
        myPageListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_mypage, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progressView = view.findViewById(R.id.id_mypage_progress)
        titleView = view.findViewById(R.id.id_mypage_d_day_title)
        descView = view.findViewById(R.id.id_mypage_d_day_message)
        dDayCountView = view.findViewById(R.id.id_mypage_d_day_count)
        view.findViewById<View>(R.id.id_mypage_d_day_setting_btn)?.setOnClickListener(ViewClickDispatcher(5, this))
        view.findViewById<View>(R.id.id_mypage_target_time_btn)?.setOnClickListener(SharedClickListener(6, this))
        studyTimeProgress = view.findViewById(R.id.id_mypage_study_time_progress)
        targetTimeText = view.findViewById(R.id.id_mypage_target_time_text)
        // The cached answer is shown at once; the request then refreshes it.
        lastData?.let { DDayBinder(this).invoke(it) }
        bindStudyTime(StudyMonitoringManager.getCachedData())
        loadDDay()
        loadStudyTime()
    }

    /** Reloaded after the target time or the D-Day was changed. */
    override fun onFabStateRefreshed() {
        loadDDay()
        loadStudyTime()
    }

    /**
     * Today's study time and goal from the study-time service. The activity is the context so
     * that a goal reached meanwhile shows its popup on the main screen.
     */
    private fun loadStudyTime() {
        val activity = activity ?: return
        StudyMonitoringManager.getStudyingDataInfo(activity, false, { data ->
            activity.runOnUiThread { if (view != null) bindStudyTime(data) }
        }, {}, {})
    }

    /**
     * The bar fills with the share of the goal studied (a percentage); past the goal it spans
     * 100 plus the overflow, so it stays full, and its label gives the minutes studied.
     */
    private fun bindStudyTime(data: StudyTimeSettingData?) {
        val goalSeconds = data?.takeIf { it.isTodayTargetSet }?.goalDailyCurrentTimeLength
        val studiedMinutes = (data?.duration ?: 0.0).toInt() / 60
        targetTimeText?.text = if (goalSeconds == null) {
            getString(R.string.edu_mypage_target_time_none)
        } else {
            getString(R.string.edu_mypage_target_time_fmt, goalSeconds / 3600, goalSeconds / 60 % 60)
        }
        studyTimeProgress?.apply {
            val percent = if (goalSeconds == null) 0 else studiedMinutes * 100 / (goalSeconds / 60)
            studyProgress = percent
            targetMinutes = (percent - 100).coerceAtLeast(0)
            studyMinutes = studiedMinutes
            studySeconds = studiedMinutes
            isOverTarget = data?.isGoalAchieved() == true
            updateLayout()
            invalidate()
        }
    }

    private fun loadDDay() {
        val context = context ?: return
        progressView?.visibility = View.VISIBLE
        viewLifecycleOwner.lifecycleScope.launch {
            DDayDataCoroutine(context, DDayBinder(this@MyPageFragment))
        }
    }

    /** Shows the days left until [timestamp] ("D-3", "D-Day", "D+2") and ends the loading state. */
    fun updateDDay(timestamp: Long) {
        dDayOption = timestamp
        val today = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() + tzOffset(System.currentTimeMillis()))
        val target = TimeUnit.MILLISECONDS.toDays(timestamp + tzOffset(timestamp))
        val left = target - today
        dDayCountView?.text = when {
            left > 0 -> "D-$left"
            left == 0L -> "D-Day"
            else -> "D+${-left}"
        }
        progressView?.visibility = View.GONE
    }

    private fun tzOffset(time: Long) = java.util.TimeZone.getDefault().getOffset(time).toLong()

    companion object {
        /** Last D-Day answer from the server, kept across fragment instances. */
        var lastData: EduDDayGetResponse? = null
    }
}
