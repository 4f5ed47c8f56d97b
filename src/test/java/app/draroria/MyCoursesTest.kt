/*
 * Drives the main screen through the courses flow against local servers. The backend and licence
 * servers are started for each test instance, while the courses server is started once per process
 * in the companion. setUp points the clients' URL properties at these servers, and tearDown closes
 * the per-test servers and clears the properties. The test logs in first with a wrong password and
 * then the right one, opens a category, selects a course and downloads it. It then waits until the
 * course is in the library and the courses server has counted one download. shown() returns
 * whatever view the slide-up container currently holds.
 */
package app.draroria

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidkeystore.AndroidKeyStoreStandIn
import androidx.recyclerview.widget.RecyclerView
import app.control.ViewMetrics
import app.document.core.DocumentManager
import app.education2.EduClient
import app.education2.EduMainScreen
import app.education2.EduMainScreen.row
import app.education2.EduMainScreen.waitFor
import com.belvirix.flexcilnote.BelvirixNoteApplication
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCCourseListLayout
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCLoginLayout
import com.belvirix.flexcilnote.edu.R
import example.courses.api.CoursesStandIn
import example.edu.api.EduBackendStandIn
import example.vpp.api.LicenceServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The partner's courses from the main screen's FAB: log in at the courses stand-in, list my
 * courses, download one into the library.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BelvirixNoteApplication::class)
class MyCoursesTest {
    /**
     * Each test instance starts its own backend and licence servers, which tearDown closes.
     */
    private val backend = EduBackendStandIn().start()
    private val licence = LicenceServerStandIn().start()

    @Before
    fun setUp() {
        // setUp runs before the test opens the main screen, so the clients' URL properties already
        // point at the local servers when the screen starts.
        System.setProperty(EduClient.EDU_API_URL_PROPERTY, backend.baseUrl)
        System.setProperty(EduClient.LICENCE_API_URL_PROPERTY, licence.baseUrl)
        // The first read of courses starts the shared server lazily.
        System.setProperty(DreamMakersClient.COURSES_API_URL_PROPERTY, courses.baseUrl)
        AndroidKeyStoreStandIn.install()
    }

    @After
    fun tearDown() {
        // Only the per-test servers are closed; the shared courses server stays up for later
        // tests.
        backend.close()
        licence.close()
        // Clearing the properties keeps these URLs from reaching later tests in the same process.
        listOf(EduClient.EDU_API_URL_PROPERTY, EduClient.LICENCE_API_URL_PROPERTY, DreamMakersClient.COURSES_API_URL_PROPERTY)
            .forEach { System.clearProperty(it) }
    }

    /**
     * The view in the slide-up container, or null when none is shown; get() unwraps the reference
     * returned for the current content view group.
     */
    private fun shown(main: MainActivity): View? = main.slideUpContainer!!.getCurrentContentViewGroup()?.get()

    @Test
    fun fabLogsInListsMyCoursesAndDownloadsOneIntoTheLibrary() {
        // One account with one course in the "English" category, whose file is reading-1.pdf.
        courses.addAccount("kim", "secret-1")
        courses.addCourse("kim", "English", "Reading 1", "reading-1.pdf")
        val main = EduMainScreen.open("courses@school.example").get()

        // The FAB is expected to put the login panel in the slide-up container, and idling runs
        // the queued work that shows it.
        main.findViewById<View>(R.id.id_fab_mycourse)!!.performClick()
        EduMainScreen.idle()
        val login = shown(main) as DMCLoginLayout
        val error = login.findViewById<TextView>(R.id.tv_error_message)!!
        login.findViewById<EditText>(R.id.id_edittext_userid)!!.setText("kim")

        // A wrong password is refused by the site and the panel says so.
        login.findViewById<EditText>(R.id.id_edittext_password)!!.setText("secret-2")
        login.findViewById<View>(R.id.id_dmc_login_btn_container)!!.performClick()
        waitFor { error.visibility == View.VISIBLE }
        // The expected text depends on the layout: compact layouts use the mobile string.
        val refused = if (ViewMetrics.isCompactLayout()) R.string.dmc_msg_login_fail_error_for_mobile else R.string.dmc_msg_login_fail_error
        assertEquals(main.getString(refused), error.text.toString())

        login.findViewById<EditText>(R.id.id_edittext_password)!!.setText("secret-1")
        login.findViewById<View>(R.id.id_dmc_login_btn_container)!!.performClick()
        // A successful login replaces the login panel with the course list panel.
        waitFor { shown(main) is DMCCourseListLayout }
        val panel = shown(main) as DMCCourseListLayout
        // The list first shows categories, and one category gives one row.
        waitFor { panel.courseListItemAdapter.itemCount == 1 }
        val list = panel.findViewById<RecyclerView>(R.id.id_itemlist_recyclerview)!!
        assertEquals("English", row(list, 0).itemView.findViewById<TextView>(R.id.id_categoryitem_title)!!.text.toString())

        // The language opens its courses; one is selected and downloaded.
        row(list, 0).itemView.performClick()
        assertEquals("Reading 1", row(list, 0).itemView.findViewById<TextView>(R.id.id_courseitem_title)!!.text.toString())
        // Selection mode is switched on before the row is tapped, and the download button then
        // acts on that selection.
        panel.findViewById<View>(R.id.id_selection_mode_btn)!!.performClick()
        row(list, 0).itemView.performClick()
        panel.findViewById<View>(R.id.id_download_btn)!!.performClick()

        // Waits for both the library entry, named without ".pdf", and the server's download count;
        // the two assertions after it check each condition on its own.
        waitFor { DocumentManager.getFragmentDocuments(null).any { it.getName() == "reading-1" } && courses.downloadCount("reading-1.pdf") == 1 }
        assertTrue(DocumentManager.getFragmentDocuments(null).any { it.getName() == "reading-1" })
        assertEquals(1, courses.downloadCount("reading-1.pdf"))
    }

    /**
     * Holds the shared courses server, so every test in this process uses the same instance.
     */
    companion object {
        // The app builds its courses-site clients once per process, so one stand-in serves every test.
        private val courses by lazy { CoursesStandIn().start() }
    }
}
