/*
 * A FrameLayout that fetches the user's course list through DreamMakersClient, shows it in a
 * RecyclerView, and lets the user select courses in one category and queue their PDF files for
 * download through FetchManager. onFinishInflate binds the views, creates the adapter and starts
 * the first load; the result callback switches to the main thread before it fills the adapter or
 * shows an error in networkStateView. selectionMode, selectedIndices and selectedCategoryIndex
 * hold the selection state that the toolbar renders, and the click handlers follow each change
 * with updateSelectionModeUi and notifyDataSetChanged. A download click turns each selected course
 * into a DownloadGroup of Requests, keeps encrypted PDF passwords in pdfKeyMap, and appends the
 * groups to the manager under its lock.
 */
package com.belvirix.flexcilnote.derivedproduct.dreammakers.ui

import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.ArrayMap
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.auth.AuthTimeStore
import app.control.SoftKeyboardWatcher
import app.click.ClickDispatcher
import app.click.CourseListSelectionHandler
import app.click.DMCCourseListItemAdapter
import app.click.DelayedRefreshListener
import app.click.DownloadEventListener
import networkstate.NetworkRetryListener
import app.click.ListMode
import app.dmc.MyCourseListResponse
import app.draroria.DownloadGroup
import app.draroria.DreamMakersClient
import app.draroria.FetchManager
import app.draroria.ResultCallback
import app.mainui.DialogClickDispatcher
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.slideup.SlideActionController
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2core.MutableExtras
import geometry.StickerKeyStore
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DMCCourseListLayout(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs), View.OnClickListener {

    internal lateinit var downloadButton: Button
    internal lateinit var closeButton: Button
    internal lateinit var selectionModeCancelButton: Button
    internal lateinit var titleTextView: TextView
    internal lateinit var allSelectionModeButton: ImageButton
    internal lateinit var allSelectionModeLayout: ViewGroup
    internal lateinit var allUnselectTextView: TextView
    internal lateinit var backToCategoryButton: Button
    internal lateinit var allUnselectionModeLayout: ViewGroup

    lateinit var networkStateView: DMCNetworkStateView
    lateinit var courseListItemAdapter: DMCCourseListItemAdapter
    /**
     * Set in onFinishInflate and stays null if FetchManager.getInstance returns null; every use is
     * null-guarded, so downloads and the close warning are then skipped.
     */
    var downloadManager: FetchManager? = null

    /**
     * Positions into the courses of the category at selectedCategoryIndex; the download click
     * reads them and clears them afterwards.
     */
    val selectedIndices = ArrayList<Int>()
    /**
     * -1 means no category is open (category list shown); any code that indexes the adapter items
     * with it needs a valid position first.
     */
    var selectedCategoryIndex = -1

    var selectionMode: Boolean = false

    /**
     * Declared above the init block on purpose: Kotlin runs property initializers and init blocks
     * in source order, so initKey would hit an uninitialized field if this moved below it.
     */
    val dnKeystore = StickerKeyStore("DMCbda3")
    /**
     * Maps PDF file name to its encrypted password, or to an empty string when the file has none;
     * a repeated file name from another course overwrites the earlier entry.
     */
    val pdfKeyMap = ArrayMap<String, String>()

    init {
        dnKeystore.initKey()
    }

    val courseItemListener = CourseListSelectionHandler(this)

    val emptyRunnable = Runnable { }

    val viewStateListener = DelayedRefreshListener(this)
    val downloadEventListener = DownloadEventListener(this)

    var slideActionController: SlideActionController? = null

    var folderSelectButtonLayout: FolderSelectButtonLayout? = null


    private fun setToolbarTitle(title: String) {
        titleTextView.text = title
    }

    /**
     * Canonical paths resolve "..", "." and symlinks before the prefix test, and the base gets a
     * trailing separator so a sibling such as "/a/bc" does not match base "/a/b". Example: base
     * "/d/x" and name "../y.pdf" give "/d/y.pdf", which fails the test. A target equal to the base
     * also returns false, and an IOException from resolving either path counts as outside.
     */
    private fun isPathInsideDir(baseDir: String, path: String): Boolean {
        return try {
            val base = File(baseDir).canonicalFile
            val target = File(path).canonicalFile
            target.path.startsWith(base.path.trimEnd(File.separatorChar) + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Resets the state view to loading with no error, then runs the request on the IO dispatcher;
     * results come back through CourseListCallback. Also the retry action wired in
     * onFinishInflate.
     */
    fun loadMyCourseList() {
        networkStateView.showProgress(true)
        networkStateView.showError(null, false)

        CoroutineScope(Dispatchers.IO).launch {
            DreamMakersClient.getMyCourseList2(context, CourseListCallback(this@DMCCourseListLayout))
        }
    }

    /**
     * Each callback method may run off the main thread, so all view and adapter work is launched
     * on Dispatchers.Main.
     */
    private class CourseListCallback(private val layout: DMCCourseListLayout) : ResultCallback {
        override fun onSuccess(result: Any) {
            // The cast throws if the client passes any other type on success.
            val response = result as MyCourseListResponse
            val categories = response.categories

            CoroutineScope(Dispatchers.Main).launch {
                layout.networkStateView.showProgress(false)
                layout.networkStateView.showError(null, false)
                // A fresh copy of the category list is handed to the adapter, so later changes to
                // the response object do not alter what is shown.
                layout.courseListItemAdapter.items = ArrayList(categories)
                layout.courseListItemAdapter.notifyDataSetChanged()
            }
        }
        /**
         * Takes the same setDimmed(true) path as the close button.
         */
        override fun onExpiredToken() {
            CoroutineScope(Dispatchers.Main).launch {
                layout.slideActionController?.setDimmed(true)
            }
        }
        override fun onFailed(error: String?) {
            CoroutineScope(Dispatchers.Main).launch {
                layout.networkStateView.showProgress(false)
                layout.networkStateView.showError(error, true)
            }
        }
    }


    /**
     * Renders three toolbar states: normal mode (back, select and close buttons shown, download
     * hidden); selection with nothing chosen (title and cancel shown, download greyed and
     * disabled); and selection with one or more chosen (count or unselect-all label shown,
     * download enabled in black).
     */
    fun updateSelectionModeUi() {
        if (selectionMode) {
            backToCategoryButton.visibility = View.INVISIBLE
            allSelectionModeButton.visibility = View.INVISIBLE
            val count = selectedIndices.size

            if (count == 0) {
                allSelectionModeLayout.visibility = View.VISIBLE
                allUnselectionModeLayout.visibility = View.INVISIBLE
                titleTextView.visibility = View.VISIBLE
                selectionModeCancelButton.visibility = View.VISIBLE

                downloadButton.alpha = 0.5f
                downloadButton.isEnabled = false
                downloadButton.visibility = View.VISIBLE
                downloadButton.background = AppCompatResources.getDrawable(
                    downloadButton.context,
                    R.drawable.bg_round_cornered16_gray
                )
                downloadButton.setTextColor(
                    ContextCompat.getColor(
                        downloadButton.context,
                        R.color.greyishBrown
                    )
                )

                closeButton.visibility = View.INVISIBLE

            } else {
                allSelectionModeLayout.visibility = View.INVISIBLE
                allUnselectionModeLayout.visibility = View.VISIBLE

                // When every adapter item is selected the label offers to unselect all; otherwise
                // it shows the count, for example 3 of 5 gives the formatted count string for 3.
                val selectionCountText = if (count == courseListItemAdapter.itemCount) {
                    context.getString(R.string.nav_page_unselectall)
                } else {
                    context.getString(R.string.folderitem_count_fmt, count)
                }
                allUnselectTextView.text = selectionCountText

                titleTextView.visibility = View.INVISIBLE
                selectionModeCancelButton.visibility = View.INVISIBLE

                downloadButton.alpha = 1.0f
                downloadButton.isEnabled = true
                downloadButton.visibility = View.VISIBLE
                downloadButton.background = AppCompatResources.getDrawable(
                    downloadButton.context,
                    R.drawable.bg_round_cornered16_black
                )
                downloadButton.setTextColor(
                    ContextCompat.getColor(
                        downloadButton.context,
                        R.color.white
                    )
                )

                closeButton.visibility = View.INVISIBLE
            }

        } else {
            backToCategoryButton.visibility = View.VISIBLE
            allSelectionModeButton.visibility = View.VISIBLE

            allSelectionModeLayout.visibility = View.INVISIBLE
            allUnselectionModeLayout.visibility = View.INVISIBLE

            closeButton.visibility = View.VISIBLE
            selectionModeCancelButton.visibility = View.INVISIBLE
            downloadButton.visibility = View.INVISIBLE
        }
    }

    /**
     * For any mode other than CATEGORY the title is the open category's language field, so
     * selectedCategoryIndex must already point at a valid item.
     */
    fun updateToolbarForListType(type: ListMode) {
        val newTitle: String
        if (type == ListMode.CATEGORY) {
            backToCategoryButton.visibility = View.INVISIBLE
            allSelectionModeButton.visibility = View.INVISIBLE
            newTitle = context.getString(R.string.dmc_filem_mycourselist_title)
        } else {
            backToCategoryButton.visibility = View.VISIBLE
            allSelectionModeButton.visibility = View.VISIBLE
            newTitle = courseListItemAdapter.items[selectedCategoryIndex].language
        }
        setToolbarTitle(newTitle)
    }

    /**
     * onFinishInflate runs before attachment, so downloadManager is already set here and its fetch
     * listener is added each time the view is attached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        downloadManager?.let { fetchWrapper ->
            FetchManager.fetch.addListener(fetchWrapper.fetchListener)
        }
    }

    /**
     * Each branch compares by identity against one bound button; download and cancel both end by
     * leaving selection mode and clearing selectedIndices.
     */
    override fun onClick(view: View?) {
        if (view === downloadButton) {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // activeNetwork or its capabilities may be null, and both count as offline; only
            // Wi-Fi, cellular and Ethernet transports count as connected.
            val allNetworks = connectivityManager.activeNetwork
            val network = allNetworks?.let { connectivityManager.getNetworkCapabilities(it) }
            var hasNetwork = false

            if (network != null) {
                hasNetwork = network.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || network.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || network.hasTransport(
                    NetworkCapabilities.TRANSPORT_ETHERNET
                )
            }


            if (!hasNetwork) {
                val toast: Toast =
                    Toast.makeText(
                        context,
                        context.getString(R.string.err_failed_connect_network),
                        Toast.LENGTH_SHORT
                    )
                toast.show()
                // Returning here keeps selection mode and the chosen courses, so the user can
                // retry once connected.
                return
            }

            val selectedCategory = courseListItemAdapter.items[selectedCategoryIndex]
            val destinationFolder = folderSelectButtonLayout?.curSelectedFolderFileItemKey
            val downloadGroups = ArrayList<DownloadGroup>()

            // For each selected course, one Request is built per usable PDF, and the course's id
            // becomes the group id shared by all of them.
            selectedIndices.forEach { courseIndex ->
                val selectedCourse = selectedCategory.courses[courseIndex]
                val pdfFiles = selectedCourse.pdfFiles
                val courseId = selectedCourse.courseId

                val downloads = ArrayList<Request>()
                val pdfCount = pdfFiles.size
                for (i in 0 until pdfCount) {
                    val file = pdfFiles[i]
                    val downloadUrl = file.url
                    val filename = file.name
                    val password = file.password ?: ""

                    // Entries without a URL or name are skipped, as are names that resolve outside
                    // the attachment folder or do not end with ".pdf". Example: three files where
                    // the second is "a.txt" yield requests for indices 0 and 2, both with
                    // EXTRA_LAST_INDEX 2.
                    if (downloadUrl != null && filename != null) {
                        val attachmentDir = AuthTimeStore.resolveAttachmentDir(destinationFolder)
                        val filePath =
                            "${attachmentDir}/${filename}"
                        if (!isPathInsideDir("${attachmentDir}", filePath)) {
                            continue
                        }

                        if (filename.endsWith(".pdf")) {
                            val extras = MutableExtras()
                            extras.putInt("EXTRA_CURRENT_INDEX", i)
                            extras.putInt("EXTRA_LAST_INDEX", pdfFiles.lastIndex)
                            extras.putString("EXTRA_PDF_NAME", filename)
                            try {
                                val encryptedPassword =
                                    if (password.isEmpty()) "" else dnKeystore.encrypt(password)
                                pdfKeyMap[filename] = encryptedPassword
                            } catch (e: Exception) {
                                // Encryption failed; the course is not queued, as this file could
                                // not be opened without a stored key.
                                downloads.clear()
                                break
                            }
                            extras.putInt("EXTRA_CATEGORY_POSITION", selectedCategoryIndex)
                            val request = Request(downloadUrl, filePath)
                            request.setGroupId(courseId)
                            request.setExtras(extras)
                            downloads.add(request)
                        }
                    }
                }
                val manager = downloadManager
                // A null manager counts as having no group, so the course is still built; a course
                // whose id the manager already holds is left untouched and not re-queued.
                if (manager?.hasGroup(courseId) ?: false) {
                    // This course is already registered with the download manager
                } else {
                    if (downloads.isNotEmpty()) {
                        val group = DownloadGroup()
                        group.groupId = courseId
                        group.downloads = downloads
                        downloadGroups.add(group)

                        // The adapter marks the course as queued immediately, before the manager
                        // has started anything.
                        val initialDownloadState = MyCourseListResponse.Category.Course.DownloadState().apply {
                            status = MyCourseListResponse.Category.Course.DownloadStatus.QUEUED
                        }
                        courseListItemAdapter.updateDownloadInfo(selectedCategoryIndex, courseId, initialDownloadState)
                    }
                }
            }
            // Empty when every selected course had no usable PDFs, failed encryption, or was
            // already queued.
            if (downloadGroups.isEmpty()) {
                Toast.makeText(
                    context,
                    context.getString(R.string.dmc_download_class_not_identified),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // groups is shared with the manager, so it is appended under the manager's lock
                // before startNextGroup is called.
                downloadManager?.let { wrapper ->
                    synchronized(wrapper.lock) { wrapper.groups.addAll(downloadGroups) }
                    wrapper.startNextGroup()
                }
            }
            // Selection mode is left whether or not anything was queued.
            selectionMode = false
            selectedIndices.clear()
            updateSelectionModeUi()
            courseListItemAdapter.notifyDataSetChanged()
        }
        if (view === selectionModeCancelButton) {
            selectionMode = false
            selectedIndices.clear()
            updateSelectionModeUi()
            courseListItemAdapter.notifyDataSetChanged()
        }
        if (view === closeButton) {
            // Reads the queue size under the same lock used when appending; a null manager counts
            // as an empty queue.
            val hasGroups = downloadManager?.let { wrapper ->
                synchronized(wrapper.lock) { wrapper.groups.size > 0 }
            } ?: false

            // With downloads still queued, closing requires confirmation through the dialog;
            // otherwise the slide controller is dimmed right away.
            if (hasGroups) {
                AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.dmc_close_window_while_downloading))
                    .setPositiveButton(R.string.ok, DialogClickDispatcher(1, this))
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            } else {
                slideActionController?.setDimmed(true)
            }
        }
        if (view === allSelectionModeButton) {
            // This button is only visible outside selection mode (updateSelectionModeUi hides it
            // inside), so a click on it turns selection mode on.
            selectionMode = allSelectionModeButton.visibility == View.VISIBLE
            updateSelectionModeUi()
            courseListItemAdapter.notifyDataSetChanged()
        }
        if (view === backToCategoryButton) {
            // Resetting to -1 and switching the adapter to CATEGORY must happen together, since
            // course mode indexes items with this value.
            selectedCategoryIndex = -1
            val displayMode = ListMode.CATEGORY
            updateToolbarForListType(displayMode)
            courseListItemAdapter.displayMode = displayMode
            courseListItemAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Re-reads the spacer weights from resources, which may differ per configuration, and applies
     * the vertical value to top and bottom and the horizontal value to left and right. Example: a
     * vertical space of 2 gives both top and bottom weight 2.0. The casts require the four spacers
     * to exist and to sit in LinearLayouts.
     */
    override fun onConfigurationChanged(config: Configuration?) {
        super.onConfigurationChanged(config)

        val spaceV = context.resources.getInteger(R.integer.dmc_course_list_layout_id_vertical_space)
        val spaceH = context.resources.getInteger(R.integer.dmc_course_list_layout_id_horizontal_space)

        val topView = findViewById<View>(R.id.id_space_top)
        val topParams = topView.layoutParams as LinearLayout.LayoutParams
        topParams.weight = spaceV.toFloat()
        // Reassigning layoutParams is what makes the view request a new layout with the changed
        // weight.
        topView.layoutParams = topParams

        val bottomView = findViewById<View>(R.id.id_space_bottom)
        val bottomParams = bottomView.layoutParams as LinearLayout.LayoutParams
        bottomParams.weight = topParams.weight
        bottomView.layoutParams = bottomParams

        val leftView = findViewById<View>(R.id.id_space_left)
        val leftParams = leftView.layoutParams as LinearLayout.LayoutParams
        leftParams.weight = spaceH.toFloat()
        leftView.layoutParams = leftParams

        val rightView = findViewById<View>(R.id.id_space_right)
        val rightParams = rightView.layoutParams as LinearLayout.LayoutParams
        rightParams.weight = leftParams.weight
        rightView.layoutParams = rightParams
    }

    /**
     * Removes every listener in the fetch instance's listener set, not only this view's, and only
     * when downloadManager is set.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        downloadManager?.let { fetchWrapper ->
            val groups = FetchManager.fetch.getListenerSet()
            for (group in groups) {
                FetchManager.fetch.removeListener(group)
            }
        }
    }

    /**
     * Order matters: the manager and its listener are set first, the lateinit views are bound
     * before any method that touches them, and the adapter exists before loadMyCourseList, whose
     * callback writes to it.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        downloadManager = FetchManager.getInstance(context)?.apply {
            listener = downloadEventListener
        }
        titleTextView = findViewById(R.id.id_title_textview)
        downloadButton = findViewById(R.id.id_download_btn)
        downloadButton.setOnClickListener(this)
        closeButton = findViewById(R.id.id_close_btn)
        closeButton.setOnClickListener(this)
        selectionModeCancelButton = findViewById(R.id.id_selection_mode_cancel_btn)
        selectionModeCancelButton.setOnClickListener(this)
        allSelectionModeButton = findViewById(R.id.id_selection_mode_btn)
        allSelectionModeButton.setOnClickListener(this)
        backToCategoryButton = findViewById(R.id.id_back_to_category)
        backToCategoryButton.setOnClickListener(this)
        allUnselectTextView = findViewById(R.id.id_unselect_all_tv)

        allSelectionModeLayout = findViewById(R.id.id_all_selection_layout)
        allSelectionModeLayout.setOnClickListener(com.amplifyframework.devmenu.SharedClickListener(1, this))
        allUnselectionModeLayout = findViewById(R.id.id_unselect_layout)
        allUnselectionModeLayout.setOnClickListener(ClickDispatcher(0, this))

        this.networkStateView = findViewById(R.id.id_course_state_view)
        this.networkStateView.setOnNetworkStateListener(object : NetworkRetryListener {
            override fun onRetry() {
                loadMyCourseList()
            }
        })

        this.folderSelectButtonLayout = findViewById<View>(R.id.id_folder_select_layout) as? FolderSelectButtonLayout

        this.folderSelectButtonLayout?.setOnClickListener(com.amplifyframework.devmenu.TargetClickListener(1, this))

        // Restores the destination folder saved in private preferences; null is passed when none
        // was saved.
        this.folderSelectButtonLayout?.setSelectedFolder(
            context.getSharedPreferences("DMCDestFolder", Context.MODE_PRIVATE).getString(
                "DMCDestFolderKey",
                null,
            )
        )

        courseListItemAdapter = DMCCourseListItemAdapter(context).apply {
            // Stable ids let the RecyclerView keep item views across the notifyDataSetChanged
            // calls used throughout.
            setHasStableIds(true)
            selectionListener = courseItemListener
        }

        findViewById<RecyclerView>(R.id.id_itemlist_recyclerview)?.run {
            // A one-column grid, so courses are laid out as a single vertical list.
            layoutManager = GridLayoutManager(context, 1)

            adapter = courseListItemAdapter
        }
        loadMyCourseList()
    }

    fun setDMCCourseListLayoutListener(listener: SoftKeyboardWatcher?) {
    }

    /**
     * GONE removes the spacers from layout entirely, so their weights stop taking space; spacers
     * that are not found are ignored.
     */
    fun setCompactUI(isCompact: Boolean) {
        val visibility = if (isCompact) View.GONE else View.VISIBLE
        val topSpace: View? = findViewById(R.id.id_space_top)
        val bottomSpace: View? = findViewById(R.id.id_space_bottom)
        val leftSpace: View? = findViewById(R.id.id_space_left)
        val rightSpace: View? = findViewById(R.id.id_space_right)
        topSpace?.visibility = visibility
        bottomSpace?.visibility = visibility
        leftSpace?.visibility = visibility
        rightSpace?.visibility = visibility
    }
}
