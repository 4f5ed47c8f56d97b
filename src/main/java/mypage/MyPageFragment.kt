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
import com.amplifyframework.devmenu.a_2
import com.belvirix.flexcilnote.edu.R
import kotlinx.coroutines.launch
import response.EduDDayGetResponse
import java.util.concurrent.TimeUnit

/**
 * My Page (study dashboard): the D-Day countdown with its exam name and encouragement, a button
 * to edit the D-Day and one to change the target study time. Edits go through [myPageListener],
 * which the main screen sets with [setCallback].
 */
class MyPageFragment : BaseFileFragment() {
    var myPageListener: MyPageListener? = null
        private set

    var progressView: View? = null
    var titleView: TextView? = null
    var descView: TextView? = null
    private var dDayCountView: TextView? = null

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
        view.findViewById<View>(R.id.id_mypage_target_time_btn)?.setOnClickListener(a_2(6, this))
        // The cached answer is shown at once; the request then refreshes it.
        lastData?.let { DDayBinder(this).invoke(it) }
        loadDDay()
    }

    /** Reloaded after the target time or the D-Day was changed. */
    override fun onFabStateRefreshed() {
        loadDDay()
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
