/*
 * Tests My Page, opened from the side menu, under Robolectric. setUp points EduClient's API and
 * licence URLs and the study API at servers started for each test instance. Each test opens the
 * main screen with a school account through EduMainScreen. It then seeds or edits the D-Day and
 * study goal through EduClient and the backend, and waits for the page or a toast to show the
 * reply. Dates are compared as epoch milliseconds of local midnight, built by midnightIn. Failure
 * paths come from clearing the stored auth info just before a confirm tap.
 */
package mypage

import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import app.braroLia.EduDDayPostRequest
import app.education2.EduClient
import app.education2.EduMainScreen
import app.education2.EduMainScreen.find
import app.education2.EduMainScreen.waitFor
import brivotec.StudyMonitoringManager
import com.belvirix.flexcilnote.BelvirixNoteApplication
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.filemanager.mypage.MyPageStudyTimeProgressBar
import com.belvirix.flexcilnote.ui.modalpopup.DDaySettingPopupContentsLayout
import com.belvirix.flexcilnote.ui.modalpopup.DatePickerConfirmPopupContentsLayout
import com.belvirix.flexcilnote.ui.modalpopup.TimePickerConfirmPopupContentsLayout
import example.edu.api.EduBackendStandIn
import example.vpp.api.LicenceServerStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import response.EduDDayGetResponse
import java.time.LocalDate
import java.time.ZoneId

/**
 * My Page from the side menu, and the D-Day and target study time set from
 * its buttons, saved at the education backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BelvirixNoteApplication::class)
class MyPageTest {
    /**
     * Both servers start when the test instance is created, so they are running before setUp hands
     * their URLs to the clients.
     */
    private val backend = EduBackendStandIn().start()
    private val licence = LicenceServerStandIn().start()

    @Before
    fun setUp() {
        System.setProperty(EduClient.EDU_API_URL_PROPERTY, backend.baseUrl)
        System.setProperty(EduClient.LICENCE_API_URL_PROPERTY, licence.baseUrl)
        // The study API uses the same backend, so seconds added there count as today's study.
        System.setProperty(StudyMonitoringManager.STUDY_API_URL_PROPERTY, backend.baseUrl)
        // The fragment keeps its last data in a shared field; clearing it stops one test's data
        // from showing in the next.
        MyPageFragment.lastData = null
    }

    @After
    fun tearDown() {
        backend.close()
        licence.close()
        listOf(EduClient.EDU_API_URL_PROPERTY, EduClient.LICENCE_API_URL_PROPERTY, StudyMonitoringManager.STUDY_API_URL_PROPERTY)
            .forEach { System.clearProperty(it) }
    }

    /**
     * For example, midnightIn(10) is the start of the day ten days from today in the system zone,
     * as epoch milliseconds; it is the value compared with saved exam dates.
     */
    private fun midnightIn(days: Long) = LocalDate.now().plusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * The cast fails the test if the button opened any fragment other than My Page.
     */
    private fun openMyPage(main: MainActivity): MyPageFragment {
        main.findViewById<View>(R.id.id_fragment_mypage_btn)!!.performClick()
        EduMainScreen.idle()
        return main.currentFragment as MyPageFragment
    }

    private fun MyPageFragment.text(id: Int) = requireView().findViewById<TextView>(id)!!.text.toString()

    @Test
    fun sideMenuMyPageShowsTheDDayAndTodaysStudyAgainstTheGoal() {
        val main = EduMainScreen.open("page@school.example", organization = "Hill School").get()
        // Saved before: the exam in ten days, today's goal of 30 minutes, 15 minutes studied.
        runBlocking {
            // The exam is set for midnight ten days from now, so the page should count "D-10".
            EduClient.setDDayInfo(main, EduDDayPostRequest("Finals", "You can do it", false, midnightIn(10)), {}, {}, {})
            // 1800 seconds is a 30-minute goal.
            EduClient.putTargetStudyTime(main, 1800, {}, {}, {})
        }
        // 900 seconds of study, which is half of the 30-minute goal.
        backend.addStudiedSeconds(EduClient.getAuthToken(main)!!, 900.0)

        val page = openMyPage(main)
        // The target text can already be non-empty, for example showing the no-goal text, before
        // the goal arrives, so a second wait checks for the exact 0 h 30 min text.
        waitFor { page.text(R.id.id_mypage_d_day_title) == "Finals" && page.text(R.id.id_mypage_target_time_text) != "" }
        waitFor { page.text(R.id.id_mypage_target_time_text) == main.getString(R.string.edu_mypage_target_time_fmt, 0, 30) }

        assertEquals("D-10", page.text(R.id.id_mypage_d_day_count))
        assertEquals("You can do it", page.text(R.id.id_mypage_d_day_message))
        assertEquals(main.getString(R.string.edu_mypage_target_time_fmt, 0, 30), page.text(R.id.id_mypage_target_time_text))
        val bar = page.requireView().findViewById<MyPageStudyTimeProgressBar>(R.id.id_mypage_study_time_progress)!!
        // 900 of 1800 seconds gives 50 percent, and 900 seconds is 15 minutes.
        assertEquals(50, bar.studyProgress)
        assertEquals(15, bar.studyMinutes)
    }

    @Test
    fun dDayButtonSavesTheExamWithTheDatePickedAtTheBackend() {
        val main = EduMainScreen.open("exam@school.example", organization = "Hill School").get()
        val page = openMyPage(main)
        // Waiting for the D-Day count ensures the page has loaded before the settings button is
        // used.
        waitFor { page.text(R.id.id_mypage_d_day_count).isNotEmpty() }

        page.requireView().findViewById<View>(R.id.id_mypage_d_day_setting_btn)!!.performClick()
        EduMainScreen.idle()
        val popup = find(main.modalPopupContainer!!, DDaySettingPopupContentsLayout::class.java)!!
        popup.findViewById<TextView>(R.id.id_d_day_exam_name)!!.text = "Midterms"
        popup.findViewById<TextView>(R.id.id_d_day_encouragement)!!.text = "Keep going"

        // The date row opens the date picker; the day picked becomes the exam date.
        popup.findViewById<View>(R.id.id_d_day_exam_date)!!.performClick()
        EduMainScreen.idle()
        // The date picker opens in the container's inner layout, on top of the D-Day popup.
        val picker = find(main.modalPopupContainer!!.innerLayout!!, DatePickerConfirmPopupContentsLayout::class.java)!!
        val exam = LocalDate.now().plusDays(3)
        picker.findViewById<NumberPicker>(R.id.id_yearpicker)!!.value = exam.year
        picker.findViewById<NumberPicker>(R.id.id_monthpicker)!!.value = exam.monthValue
        picker.findViewById<NumberPicker>(R.id.id_daypicker)!!.value = exam.dayOfMonth
        picker.findViewById<View>(R.id.id_confirm)!!.performClick()
        // The picked day becomes local midnight three days from now.
        assertEquals(midnightIn(3), popup.examDate)

        // Confirming the D-Day popup saves it; the success toast marks the end of the request.
        popup.findViewById<View>(R.id.id_confirm)!!.performClick()
        val saved = main.getString(R.string.msg_d_day_put_success)
        waitFor { ShadowToast.getTextOfLatestToast() == saved }
        assertEquals(saved, ShadowToast.getTextOfLatestToast())
        var stored: EduDDayGetResponse? = null
        runBlocking { EduClient.getDDayInfo(main, { stored = it }, {}, {}, false) }
        // The saved record is read back from the backend and must match the name, message, flag
        // and date entered.
        assertEquals(EduDDayGetResponse("Midterms", "Keep going", false, midnightIn(3)), stored)
    }

    @Test
    fun dDaySaveThatFailsShowsTheErrorAndEndsTheProgress() {
        val main = EduMainScreen.open("refused@school.example", organization = "Hill School").get()
        val page = openMyPage(main)
        waitFor { page.text(R.id.id_mypage_d_day_count).isNotEmpty() }
        page.requireView().findViewById<View>(R.id.id_mypage_d_day_setting_btn)!!.performClick()
        EduMainScreen.idle()
        val popup = find(main.modalPopupContainer!!, DDaySettingPopupContentsLayout::class.java)!!
        popup.findViewById<TextView>(R.id.id_d_day_exam_name)!!.text = "Midterms"

        // Signed out meanwhile: the save is refused, the failure is shown and the spinner stops.
        EduClient.clearAuthInfo(main)
        // With the auth info cleared, the save has no session to use.
        popup.findViewById<View>(R.id.id_confirm)!!.performClick()
        val failed = main.getString(R.string.msg_sconn_failed_fetchauthsession)
        waitFor { ShadowToast.getTextOfLatestToast() == failed }
        assertEquals(failed, ShadowToast.getTextOfLatestToast())
        // The progress view must be hidden again after the failure, not left spinning.
        assertEquals(View.GONE, popup.findViewById<View>(R.id.id_d_day_progress)!!.visibility)
    }

    @Test
    fun targetTimeButtonSetsTodaysGoalAndReportsAFailureWhenSignedOut() {
        val main = EduMainScreen.open("goal@school.example", organization = "Hill School").get()
        val page = openMyPage(main)
        // My Page has read today's study data (no goal yet), so the picker sets today's goal.
        waitFor { StudyMonitoringManager.cachedData != null }
        // Before any goal is set, the page shows the no-goal text.
        assertEquals(main.getString(R.string.edu_mypage_target_time_none), page.text(R.id.id_mypage_target_time_text))

        page.requireView().findViewById<View>(R.id.id_mypage_target_time_btn)!!.performClick()
        EduMainScreen.idle()
        val picker = find(main.modalPopupContainer!!, TimePickerConfirmPopupContentsLayout::class.java)!!
        // 1 hour and 3 ten-minute steps.
        picker.findViewById<NumberPicker>(R.id.id_hourpicker)!!.value = 1
        picker.findViewById<NumberPicker>(R.id.id_minutepicker)!!.value = 3

        // Signed out meanwhile: the request is refused and the failure is shown.
        val profile = EduClient.loadAuthInfo(main)!!
        EduClient.clearAuthInfo(main)
        picker.findViewById<View>(R.id.id_confirm)!!.performClick()
        // The exact toast text is a fixed prefix with the auth-session failure message inside the
        // parentheses.
        val failed = "목표 설정에 실패했습니다 (error : ${main.getString(R.string.msg_sconn_failed_fetchauthsession)})"
        waitFor { ShadowToast.getTextOfLatestToast() == failed }
        assertEquals(failed, ShadowToast.getTextOfLatestToast())

        // With the auth info restored, the picker is still open and its confirm is tapped again
        // with the same values.
        EduClient.saveAuthInfo(main, profile)
        picker.findViewById<View>(R.id.id_confirm)!!.performClick()
        // Hour 1 and minute step 3, at ten minutes per step, give the format arguments 1 and 30.
        val target = main.getString(R.string.edu_mypage_target_time_fmt, 1, 30)
        waitFor { page.text(R.id.id_mypage_target_time_text) == target }
        assertEquals(target, page.text(R.id.id_mypage_target_time_text))
    }
}
