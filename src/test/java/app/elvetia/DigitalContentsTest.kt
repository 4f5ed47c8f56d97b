package app.elvetia

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.document.core.DocumentManager
import app.education2.EduClient
import app.education2.EduMainScreen
import app.education2.EduMainScreen.row
import app.education2.EduMainScreen.waitFor
import com.belvirix.flexcilnote.BelvirixNoteApplication
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.slideup.SlideUpContainerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.activity.LayoutTaskRunnable
import app.downloadmanager.DownloadRequest
import app.downloadmanager.SystemDownloader
import com.belvirix.flexcilnote.downloadmanager.Extras
import example.edu.api.EduBackendStandIn
import example.vpp.api.LicenceServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.lang.ref.WeakReference
import java.time.Duration

/**
 * Digital contents from the main screen: the catalogue of the education backend
 * stand-in, filtered by category, and a content downloaded through the system download service
 * into the library.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BelvirixNoteApplication::class)
class DigitalContentsTest {
    private val backend = EduBackendStandIn().start()
    private val licence = LicenceServerStandIn().start()

    @Before
    fun setUp() {
        System.setProperty(EduClient.EDU_API_URL_PROPERTY, backend.baseUrl)
        System.setProperty(EduClient.CONTENT_API_URL_PROPERTY, backend.baseUrl)
        System.setProperty(EduClient.LICENCE_API_URL_PROPERTY, licence.baseUrl)
        // Catalogue and categories are cached for an hour; each test starts from the backend.
        ElveTiaCategoryStore.categories.clear()
        ElveTiaCategoryStore.elveTiaList.clear()
        // The two contents sit in different major and middle categories, so a filter on "High"
        // leaves exactly one.
        backend.addDigitalContent("Algebra workbook", "High", "Maths", "Algebra")
        backend.addDigitalContent("Cell biology", "Middle", "Science", "Biology")
    }

    @After
    fun tearDown() {
        backend.close()
        licence.close()
        // Clearing the URLs keeps a later test in the same process from calling closed servers.
        listOf(EduClient.EDU_API_URL_PROPERTY, EduClient.CONTENT_API_URL_PROPERTY, EduClient.LICENCE_API_URL_PROPERTY)
            .forEach { System.clearProperty(it) }
    }

    private fun openCatalogue(email: String): EduElveTiaDownloadFragment {
        val main = EduMainScreen.open(email).get()
        main.findViewById<View>(R.id.id_digital_template_btn)!!.performClick()
        EduMainScreen.idle()
        val fragment = main.currentFragment as EduElveTiaDownloadFragment
        // The catalogue arrives only after the looper runs, so the test waits until both setUp
        // contents are listed.
        waitFor { fragment.downloadListLayout!!.itemCount == 2 }
        return fragment
    }

    /** The category list of the picker shown in [container]. */
    private fun pickerList(container: SlideUpContainerLayout): RecyclerView =
        container.getCurrentContentViewGroup()!!.get()!!.findViewById(R.id.id_sub_category_list_recycler_view)!!

    @Test
    fun sideMenuShowsTheCatalogueAndADownloadedContentLandsInTheLibrary() {
        val fragment = openCatalogue("contents@school.example")
        val list = fragment.downloadListLayout!!
        // The list keeps the order in which setUp added the contents.
        assertEquals(listOf("Algebra workbook", "Cell biology"), list.elveTiaItems.map { it.title })

        val algebra = row(list.recyclerView!!, 0).itemView
        assertEquals("Algebra workbook", algebra.findViewById<TextView>(R.id.id_download_digital_content_title)!!.text.toString())
        // Offline, the download is refused with a message. (The button drops taps within a second
        // of the last one, the first counted from boot.)
        val connectivity = fragment.requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Capabilities with no transport type count as no connection, unlike the Wi-Fi ones
        // EduMainScreen.online sets.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance())
        // One second of looper time passes the button's tap guard before this first tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        algebra.findViewById<View>(R.id.id_download_digitalcontents_btn)!!.performClick()
        assertEquals(fragment.getString(R.string.err_failed_connect_network), ShadowToast.getTextOfLatestToast())

        EduMainScreen.online(fragment.requireContext())
        // Another second is needed, or this tap would fall within a second of the refused one and
        // be dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        algebra.findViewById<View>(R.id.id_download_digitalcontents_btn)!!.performClick()

        waitFor { DocumentManager.getFragmentDocuments(null).any { it.getName() == "Algebra workbook" } }
        assertTrue(DocumentManager.getFragmentDocuments(null).any { it.getName() == "Algebra workbook" })
        // Only the tapped row is downloaded; the other content stays out of the library.
        assertTrue(DocumentManager.getFragmentDocuments(null).none { it.getName() == "Cell biology" })
    }

    @Test
    fun categoryPickerFiltersTheCatalogue() {
        val fragment = openCatalogue("filter@school.example")
        val list = fragment.downloadListLayout!!

        // The category bar opens the slide-up picker on the major categories, in catalogue order.
        fragment.requireView().findViewById<View>(R.id.id_content_category_view)!!.performClick()
        EduMainScreen.idle()
        val majors = pickerList(fragment.slideUpContainer!!)
        val names = (0 until majors.adapter!!.itemCount).map {
            row(majors, it).itemView.findViewById<TextView>(R.id.id_category_text)!!.text.toString()
        }
        // Row 0 is the picker's "all" entry, so only the rows after it are compared; "High" comes
        // first here, in catalogue order.
        assertEquals(listOf("High", "Middle"), names.drop(1))

        // "High", then "all of High": only the High school content is left.
        row(majors, 1).itemView.findViewById<View>(R.id.ic_category_container)!!.performClick()
        EduMainScreen.idle()
        val middles = pickerList(fragment.slideUpContainer!!.innerSlideupLayout!!)
        assertEquals("Maths", row(middles, 1).itemView.findViewById<TextView>(R.id.id_category_text)!!.text.toString())
        // Row 0 of the middle picker is High's "all" entry, which selects every High content.
        row(middles, 0).itemView.findViewById<View>(R.id.ic_category_container)!!.performClick()
        // The filter reaches the list only after the looper runs, so the count is awaited.
        waitFor { list.itemCount == 1 }
        assertEquals(listOf("Algebra workbook"), list.elveTiaItems.map { it.title })
    }

    @Test
    fun selectAllSelectsEveryContentAndASecondTapClearsIt() {
        val fragment = openCatalogue("selectall@school.example")
        val list = fragment.downloadListLayout!!
        val main = fragment.requireActivity()
        main.findViewById<View>(R.id.id_doc_editing_btn)!!.performClick()
        EduMainScreen.idle()
        main.findViewById<View>(R.id.id_allselect_helper_btn)!!.performClick()
        EduMainScreen.idle()
        assertEquals(2, list.selectedItemCount)
        // Tapping the same button a second time clears the selection rather than keeping it.
        main.findViewById<View>(R.id.id_allselect_helper_btn)!!.performClick()
        EduMainScreen.idle()
        assertEquals(0, list.selectedItemCount)
    }

    @Test
    fun aDownloadTheDownloadServiceNoLongerKnowsLeavesTheQueue() {
        val downloader = SystemDownloader(WeakReference<Context>(RuntimeEnvironment.getApplication()))
        // A queued download that the system download service has since dropped: its id is unknown
        // there, so the poll pass dequeues it and ends.
        downloader.pendingDownloads[DownloadRequest(7, backend.baseUrl + "gone.pdf", "/tmp/gone.pdf", Extras())] = 987654L
        LayoutTaskRunnable(11, downloader).run()
        assertTrue(downloader.pendingDownloads.isEmpty())
        // scheduled is false, so the pass leaves no further poll booked once the queue is empty.
        assertEquals(false, downloader.scheduled)
    }
}
