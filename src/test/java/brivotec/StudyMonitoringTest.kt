package brivotec

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import app.drawing.model.StoragePaths
import app.education2.EduClient
import app.education2.EduMainScreen
import app.education2.EduMainScreen.find
import app.education2.EduMainScreen.waitFor
import com.belvirix.flexcilnote.BelvirixNoteApplication
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.brivotec.ui.ArchievedStudyingGoalPopup
import example.edu.api.EduBackendStandIn
import example.vpp.api.LicenceServerStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAppTask
import java.io.File

/**
 * Study-time monitoring as the main screen runs it for a school student: the records kept
 * in monitordata.nosync are uploaded to the study-time stand-in when the screen comes back and the
 * last upload is over two hours old, and the goal-reached popup follows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BelvirixNoteApplication::class)
class StudyMonitoringTest {
    private val backend = EduBackendStandIn().start()
    private val licence = LicenceServerStandIn().start()

    @Before
    fun setUp() {
        System.setProperty(EduClient.EDU_API_URL_PROPERTY, backend.baseUrl)
        System.setProperty(EduClient.LICENCE_API_URL_PROPERTY, licence.baseUrl)
        System.setProperty(StudyMonitoringManager.STUDY_API_URL_PROPERTY, backend.baseUrl)
        System.setProperty(StudyDataUploader.UPLOAD_URL_PROPERTY, backend.baseUrl)
    }

    @After
    fun tearDown() {
        backend.close()
        licence.close()
        listOf(EduClient.EDU_API_URL_PROPERTY, EduClient.LICENCE_API_URL_PROPERTY,
            StudyMonitoringManager.STUDY_API_URL_PROPERTY, StudyDataUploader.UPLOAD_URL_PROPERTY).forEach { System.clearProperty(it) }
    }

    /** The main screen is the task's top activity, as the goal popup checks. */
    private fun onTop(main: MainActivity) {
        val task = ShadowAppTask.newInstance()
        shadowOf(task).setTaskInfo(ActivityManager.RecentTaskInfo().apply { topActivity = ComponentName(main, MainActivity::class.java) })
        shadowOf(main.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setAppTasks(listOf(task))
    }

    @Test
    fun recordsAreUploadedWhenTheMainScreenReturnsAndTheReachedGoalIsShown() {
        val email = "study@school.example"
        val controller = EduMainScreen.open(email, organization = "Hill School")
        val main = controller.get()
        onTop(main)
        // Today's goal is 10 minutes.
        runBlocking { EduClient.putTargetStudyTime(main, 600, {}, {}, {}) }
        // Kept from earlier use: 19 minutes of study today, last uploaded three hours ago.
        val now = System.currentTimeMillis()
        File(StoragePaths.accountPath(email)).mkdirs()
        File(StoragePaths.accountPath(email), "monitordata.nosync").writeText("""{"id":"$email",
            "lastestSendingTime":${now - 3 * 3_600_000},"lastestShownArcheiveGoalUITime":0,
            "userData":{"appTimeChk":{"timeRecords":[]},
            "WSTimeChk":{"timeRecords":[{"start":${now - 20 * 60_000},"end":${now - 60_000}}]}}}""")

        controller.pause().stop()
        controller.restart().start().resume()

        val token = EduClient.getAuthToken(main)!!
        waitFor { backend.studiedSeconds(token) > 0 }
        assertEquals(19 * 60.0, backend.studiedSeconds(token), 1.0)
        // Uploaded files are removed from the account's sslog folder.
        waitFor { File(StoragePaths.accountLogPath(email)).listFiles().orEmpty().none { it.name.endsWith(".json") } }
        assertTrue(File(StoragePaths.accountLogPath(email)).listFiles().orEmpty().none { it.name.endsWith(".json") })

        // The study-time service now reports the goal reached, and the main screen shows it.
        waitFor { find(main.modalPopupContainer!!, ArchievedStudyingGoalPopup::class.java) != null }
        val popup = find(main.modalPopupContainer!!, ArchievedStudyingGoalPopup::class.java)!!
        assertEquals("You reached today's study goal.", find(popup, android.widget.TextView::class.java)!!.text.toString())
    }
}
