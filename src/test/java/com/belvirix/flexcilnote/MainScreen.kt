package com.belvirix.flexcilnote

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.document.core.DocumentManager
import app.documents.DocumentsFragment
import app.education2.EduClient
import app.education2.EduTestAccounts
import app.filemanager.option.AnnotationScope
import app.filemanager.option.DocumentSortType
import app.pdf.session.CacheRegistry
import app.pdf.settings.AppSettings
import com.belvirix.flexcilnote.edu.R
import example.edu.api.EduBackendStandIn
import example.vpp.api.LicenceServerStandIn
import java.io.File
import java.time.Duration
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The main screen as a school account reaches it: the education and licence stand-ins run, the
 * account is signed in, and the library's in-memory lists start empty. The licence stand-in
 * refuses, so onCreate signs the account out, but the same activity instance is driven on
 * through its own views ([open]).
 */
class MainScreen : ExternalResource() {
    val backend = EduBackendStandIn()
    private val licence = LicenceServerStandIn()
    lateinit var activity: MainActivity

    override fun before() {
        backend.start()
        licence.start()
        System.setProperty(EduClient.EDU_API_URL_PROPERTY, backend.baseUrl)
        System.setProperty(EduClient.LICENCE_API_URL_PROPERTY, licence.baseUrl)
        EduTestAccounts.signIn(RuntimeEnvironment.getApplication(), "library@school.example")
        // The library's lists are process-wide; each test starts from its own empty folder.
        CacheRegistry.documentList = mutableListOf()
        DocumentManager.documentItems.clear()
        DocumentManager.favoriteListManager.items.clear()
        DocumentsFragment.currentFileKey = null
        AppSettings.documentSettings.setDocumentSortType(DocumentSortType.NAME_U)
        AppSettings.documentSettings.setFilter(AnnotationScope.ALL)
        AppSettings.documentSettings.setDocumentViewMode(app.callbacks2.ViewType.VIEWTYPE_GRID)
        AppSettings.extraSettings.useImportObjects = true
        AppSettings.extraSettings.importDrawings = true
        // The share provider keeps its roots for the process; each test has its own folders.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    override fun after() {
        app.pdf.session.EditorTestScreen.closeWindows()
        backend.close()
        licence.close()
        System.clearProperty(EduClient.EDU_API_URL_PROPERTY)
        System.clearProperty(EduClient.LICENCE_API_URL_PROPERTY)
    }

    /** Builds the main screen and opens the documents list from the side menu. */
    fun open(intent: android.content.Intent? = null): MainActivity {
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle(300)
        click(R.id.id_fragment_document_btn)
        return activity
    }

    /** Runs the main looper for [ms] of clock time, letting animations and posted work finish. */
    fun idle(ms: Long = 300) {
        repeat((ms / 20).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(1)
        }
    }

    /** Idles until [done] holds (work on background threads included), for at most 20 s. */
    fun waitFor(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) idle(40)
        return done()
    }

    fun view(id: Int): View = activity.findViewById(id)!!

    fun click(id: Int, settle: Long = 600) {
        view(id).performClick()
        idle(settle)
    }

    val slideUp: View get() = view(R.id.id_slideup_container)
    val modal: View get() = view(R.id.id_modalpopup_container)
    val balloon: View get() = view(R.id.id_ballon_popup_container)

    /** Types [text] into the field [id] of [panel] and presses [button] there. */
    fun fillIn(panel: View, id: Int, text: String, button: Int) {
        panel.findViewById<EditText>(id)!!.setText(text)
        panel.findViewById<View>(button)!!.performClick()
        idle(800)
    }

    /** The rows the list [list] shows, in order, laid out on a tablet-sized area. */
    fun children(list: Int): List<View> {
        val recycler = activity.findViewById<RecyclerView>(list)!!
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1200, 2400)
        // By position, so rows on their way out of the layout are left out.
        return (0 until recycler.adapter!!.itemCount).mapNotNull { recycler.layoutManager!!.findViewByPosition(it) }
    }

    /** The library tiles (or rows) [list] shows. */
    fun rows(list: Int = R.id.recyclerview_filelist): List<View> = children(list).filter { title(it) != null }

    private fun title(row: View): String? =
        (row.findViewById<TextView>(R.id.id_gridlist_gridtitle) ?: row.findViewById(R.id.gridlist_listtitle))?.text?.toString()

    /** The names the list shows, in its order. */
    fun shownNames(list: Int = R.id.recyclerview_filelist): List<String> = rows(list).map { title(it)!! }

    fun row(name: String, list: Int = R.id.recyclerview_filelist): View = rows(list).first { title(it) == name }

    /** Opens the more-menu of [name]'s tile and presses [button] in it. */
    fun itemMenu(name: String, button: Int, list: Int = R.id.recyclerview_filelist) {
        row(name, list).findViewById<View>(R.id.id_gridlist_bottom)!!.performClick()
        idle(500)
        balloon.findViewById<View>(button)!!.performClick()
        idle(800)
    }

    /** Names of the items in [folderKey] (the top of the library when null), as stored. */
    fun stored(folderKey: String? = null): List<String> =
        DocumentManager.getFragmentDocuments(folderKey?.let { DocumentManager.findFileItem(it, true) }).map { it.getName() }

    fun key(name: String, folderKey: String? = null): String =
        DocumentManager.getFragmentDocuments(folderKey?.let { DocumentManager.findFileItem(it, true) }).first { it.getName() == name }.getKey()

    fun pageCount(itemKey: String): Int =
        DocumentManager.getDocumentInfo(DocumentManager.findFileItem(itemKey, true)!!.document!!.getKey())!!.pages!!.size

    /** A PDF of [pages] pages in the app's files, locked with [password] when one is given. */
    fun pdf(name: String, pages: Int, password: String? = null): File {
        val file = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name)
        PDDocument().use { pd ->
            repeat(pages) { pd.addPage(PDPage(PDRectangle(300f, 400f))) }
            if (password != null) {
                pd.protect(StandardProtectionPolicy("owner-$password", password, AccessPermission()).apply { encryptionKeyLength = 128 })
            }
            pd.save(file)
        }
        return file
    }

    /** Adds a PDF to the top of the library and shows it, as a finished import leaves it. */
    fun addPdf(name: String, pages: Int = 1, folderKey: String? = null): String {
        val key = DocumentManager.importDocument(pdf("$name.pdf", pages).path, "", app.drawing.model.DocumentKind.type_pdf, null, folderKey, null, null, null)!!
        activity.refreshDocuments(false)
        idle(300)
        return key
    }

    fun addFolder(name: String): String {
        val key = DocumentManager.createFileItem(null, 0, name, null, true)
        activity.refreshDocuments(false)
        idle(300)
        return key
    }

    /** The colour [v] shows at ([x], [y]) of itself, drawn as the screen draws it (native graphics). */
    fun pixel(v: View, x: Int = v.width / 2, y: Int = v.height / 2): Int {
        val bitmap = android.graphics.Bitmap.createBitmap(v.width, v.height, android.graphics.Bitmap.Config.ARGB_8888)
        v.draw(android.graphics.Canvas(bitmap))
        return bitmap.getPixel(x, y)
    }

    /** Activities the screen started since the last call. */
    fun started(): List<android.content.Intent> =
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()

    /** [name]'s tile as the library lays it out on the screen (unlike [row], which lays the list out anew). */
    fun tile(name: String): View {
        idle(100)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerview_filelist)!!
        return (0 until list.childCount).map { list.getChildAt(it) }.first { title(it) == name }
    }

    /** A finger's tap on [v]: down and up at its middle, sent through the activity's window. */
    fun touch(v: View) {
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        val (x, y) = at[0] + v.width / 2f to at[1] + v.height / 2f
        val t = android.os.SystemClock.uptimeMillis()
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0))
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, x, y, 0))
        idle(600)
    }

    /** The shown button of [root] with the word [word]. */
    fun button(root: View, word: String): View =
        com.belvirix.flexcilnote.ui.slideup.SettingsTestScreen.viewOf(root, TextView::class.java) { it.isShown && (it as TextView).text.toString() == word }!!

    /** Whether [a] and [b] lie over each other on the screen. */
    fun overlap(a: View, b: View): Boolean {
        val (pa, pb) = IntArray(2).also { a.getLocationInWindow(it) } to IntArray(2).also { b.getLocationInWindow(it) }
        return android.graphics.Rect.intersects(android.graphics.Rect(pa[0], pa[1], pa[0] + a.width, pa[1] + a.height), android.graphics.Rect(pb[0], pb[1], pb[0] + b.width, pb[1] + b.height))
    }
}
