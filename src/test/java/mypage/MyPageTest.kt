package com.belvirix.flexcilnote.ui.modalpopup

import android.app.Activity
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import app.education2.EduClient
import app.education2.EduTestAccounts
import com.belvirix.flexcilnote.BelvirixNoteApplication
import com.belvirix.flexcilnote.edu.R
import example.edu.api.EduBackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import response.EduDDayGetResponse

/** My Page's D-Day countdown (14.5) and target study time (14.6), saved at the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BelvirixNoteApplication::class)
class StudyGoalPopupsTest {
    private val backend = EduBackendStandIn().start()
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @After
    fun tearDown() {
        backend.close()
        System.clearProperty(EduClient.EDU_API_URL_PROPERTY)
    }

    private fun signIn(email: String) {
        EduTestAccounts.signIn(activity, email)
        System.setProperty(EduClient.EDU_API_URL_PROPERTY, backend.baseUrl)
    }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun dDaySetButtonSavesTheExamAtTheBackend() {
        signIn("exam@school.example")
        val popup = LayoutInflater.from(activity).inflate(R.layout.popupmenu_mypage_d_day_setting, null) as DDaySettingPopupContentsLayout
        popup.findViewById<TextView>(R.id.id_d_day_exam_name)!!.text = "Finals"
        popup.findViewById<TextView>(R.id.id_d_day_encouragement)!!.text = "You can do it"
        popup.setExamDate(1_800_000_000_000L)

        popup.findViewById<View>(R.id.id_confirm)!!.performClick()
        val saved = activity.getString(R.string.msg_d_day_put_success)
        waitFor { ShadowToast.getTextOfLatestToast() == saved }

        assertEquals(saved, ShadowToast.getTextOfLatestToast())
        assertTrue(!popup.findViewById<View>(R.id.id_confirm)!!.isEnabled)
        assertEquals(View.GONE, popup.findViewById<View>(R.id.id_d_day_progress)!!.visibility)
        var stored: EduDDayGetResponse? = null
        runBlocking { EduClient.getDDayInfo(activity, { stored = it }, {}, {}, false) }
        assertEquals(EduDDayGetResponse("Finals", "You can do it", false, 1_800_000_000_000L), stored)
    }

    @Test
    fun targetTimeIsSavedWhenSignedInAndReportedAsAnErrorWhenNot() {
        val popup = LayoutInflater.from(activity).inflate(R.layout.popupmenu_time_picker, null) as TimePickerConfirmPopupContentsLayout
        val results = ArrayList<String>()
        popup.setTimePickerListener(object : TimePickerConfirmPopupContentsLayout.TimePickerConfirmListener {
            override fun onSuccess() { results.add("saved") }
            override fun onError(errorMessage: String) { results.add(errorMessage) }
            override fun onFail(failMessage: String) { results.add("fail") }
            override fun showTargetStudyTimePopup() {}
        })
        // Without a cached goal the picker starts at the default 10 minutes.
        assertEquals(0, popup.findViewById<NumberPicker>(R.id.id_hourpicker)!!.value)
        assertEquals(1, popup.findViewById<NumberPicker>(R.id.id_minutepicker)!!.value)
        popup.findViewById<NumberPicker>(R.id.id_hourpicker)!!.value = 2
        popup.findViewById<NumberPicker>(R.id.id_minutepicker)!!.value = 3

        EduClient.clearAuthInfo(activity)
        popup.findViewById<View>(R.id.id_confirm)!!.performClick()
        waitFor { results.isNotEmpty() }
        assertEquals(listOf(activity.getString(R.string.msg_sconn_failed_fetchauthsession)), results)

        results.clear()
        signIn("goal@school.example")
        popup.findViewById<View>(R.id.id_confirm)!!.performClick()
        waitFor { results.isNotEmpty() }
        assertEquals(listOf("saved"), results)
    }
}
