package com.belvirix.flexcilnote

import android.net.Uri
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.i_2
import billing.SharedListHolder
import catalog.ProductCatalog
import app.cloudsync.WritingHost
import com.belvirix.androidpdfium.PdfProcessor
import com.belvirix.flexcilnote.derivedproduct.education.ui.elveTia.DownloadListManager
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.filemanager.FabMenuLayout
import com.belvirix.flexcilnote.filemanager.sidemenu.SideMenuLayout
import com.belvirix.flexcilnote.ui.CreateDocumentNotificationBar
import com.belvirix.flexcilnote.ui.modalpopup.DDaySettingPopupContentsLayout
import com.belvirix.flexcilnote.ui.modalpopup.ModalPopupContainerLayout
import com.belvirix.flexcilnote.ui.modalpopup.TimePickerConfirmPopupContentsLayout
import com.belvirix.flexcilnote.ui.slideup.SettingLayout
import com.belvirix.flexcilnote.ui.slideup.SlideUpContainerLayout
import com.google.android.gms.common.internal.Preconditions
import control.DocumentCreationState
import app.control.DrawingResources
import app.control.TaskEvent
import app.control.ViewMetrics
import app.document.core.DocumentManager
import app.documents.DocumentsFragment
import download.EduDigitalContentDownloadFragment
import app.education2.EduClient
import app.listeners3.EventListener
import fcm.IoCloser
import app.callback.BaseFileFragment
import app.callback.Lifecycle
import app.fileimport.GalleryPicker
import gms.ClientConnectTask
import gms.GmsHelper
import app.help.SupportLinks
import java.lang.ref.WeakReference
import app.mainui.CloudSyncPromptCallbacks
import app.mainui.DatePickerPopupBinder
import app.mainui.FragmentType
import app.mainui.LifecycleLogObserver
import app.mainui.MainActivityVisibilityListener
import app.mainui.MainSettingsActions
import app.mainui.MainSyncCallbacks
import app.mainui.SlideUpEventHandler
import app.mainui.TargetStudyTimeListener
import app.mypage.DDayItem
import app.mypage.MyPageListener
import app.listeners2.EventListener2
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.pdfpicker.PdfFilePicker
import pdfprocessing.PdfProcessingHost.PdfErrorCode
import jaldeto.JaldeToState
import app.processing.listener.RecentFavoriteFragment
import brivotec.ActivityCallbacks
import brivotec.StudyMonitoringManager
import com.belvirix.flexcilnote.SyncUIDelegate
import app.trash.TrashFragment

class MainActivity : AppCompatActivity(), WritingHost, EventListener, GmsHelper.ActionListener,
    ActivityCallbacks {

    /**
     * Animates a LinearLayout's width by rewriting layoutParams.width and requesting a layout on
     * every frame. With no targetView set, each frame does nothing.
     */
    class WidthAnimation : Animation() {

        var startWidth: Int = 0
        var endWidth: Int = 0
        var widthDelta: Int = 0

        var targetView: LinearLayout? = null

        override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
            super.initialize(width, height, parentWidth, parentHeight)
            // widthDelta is fixed here, when the animation starts, so startWidth and endWidth must
            // be set before startAnimation. Changing them afterwards has no effect on the delta.
            this.widthDelta = this.endWidth - this.startWidth
        }

        public override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
            // With startWidth 300 and endWidth 80 the delta is -220, so at interpolatedTime 0.5
            // the width is 300 - 110 = 190. toInt truncates toward zero, and at 1.0 the width
            // lands exactly on endWidth.
            val width: Int = this.startWidth + (interpolatedTime * this.widthDelta).toInt()
            this.targetView?.apply {
                layoutParams.width = width
                requestLayout()
            }
        }

        @Throws(Throwable::class)
        public override fun finalize() {
            super.finalize()
            this.targetView!!.forceLayout()
        }
    }

    interface ActionCallback {
        fun onCancel()
        fun onConfirm()
    }

    interface DocumentActionListener {
        fun canHandleBack(): Boolean
        fun onClose()
        fun onItemSelected(pdfErrorCode: PdfErrorCode)
        fun onProcessorReady(weakReference: WeakReference<PdfProcessor>?)
        fun onRefresh()
        fun showMessage(title: String, message: String)
    }

    var slideUpContainer: SlideUpContainerLayout? = null
    var modalPopupContainer: ModalPopupContainerLayout? = null

    var currentFragment: BaseFileFragment? = null

    var fabMenu: FabMenuLayout? = null

    var rootView: View? = null
    var contentView: View? = null
    var defaultToolbarView: View? = null
    var menuButton: ImageButton? = null
    var backButton2: ImageButton? = null
    var actionButton2: Button? = null

    var activityResultHandler: GalleryPicker? = null
    var activityResultListener: PdfFilePicker? = null

    var hasPendingRefresh: Boolean = false
    var isSearchShown: Boolean = false
    var isLocked: Boolean = false

    var pendingCount = 0

    val animationScale: Float

    val navigationState = LifecycleLogObserver()

    var fragmentCache: SparseArray<BaseFileFragment>? = null

    inner class FragmentCallbacks : Lifecycle {

        /**
         * Every lifecycle transition refreshes the toolbar, but only start also refreshes the
         * navigation UI.
         */
        override fun start() {
            val mainActivity = this@MainActivity
            mainActivity.updateToolbarForMode()
            mainActivity.updateNavigationUi()
        }

        override fun stop() {
            this@MainActivity.updateToolbarForMode()
        }

        override fun reset() {
            this@MainActivity.updateToolbarForMode()
        }
    }

    var sideMenuLayout: SideMenuLayout? = null

    var createDocumentNotificationBar: CreateDocumentNotificationBar? = null

    inner class FragmentsTypeListener : EventListener2 {

        override fun onCancel() {
            this@MainActivity.showSearchDocumentLayout()
        }

        override fun onHide() {
        }

        override fun onItemEvent(fragmentsType: FragmentType, tabIndex: Int?) {
            val mainActivity = this@MainActivity
            when (fragmentsType) {
                FragmentType.FRAGMENT_DOCS -> {
                    val fragment: BaseFileFragment? = mainActivity.currentFragment
                    // When documents are already showing, the view is refreshed in place instead
                    // of switching fragments.
                    if (fragment is DocumentsFragment) {
                        fragment.updateItemView(null, true)
                        return
                    }
                    mainActivity.showDocsFragment(true)
                    return
                }

                FragmentType.FRAGMENT_TRASH -> {
                    mainActivity.switchFragment(FragmentType.FRAGMENT_TRASH, true)
                    mainActivity.updateNavigationUi()
                    return
                }

                FragmentType.FRAGMENT_RECENT_FAVORITE -> {
                    mainActivity.switchFragment(FragmentType.FRAGMENT_RECENT_FAVORITE, true)
                    // The tab is changed only when an index is given. Otherwise the fragment keeps
                    // its current tab.
                    if (tabIndex != null) {
                        val fragment: BaseFileFragment? = mainActivity.currentFragment
                        val recentFragment = fragment as? RecentFavoriteFragment
                        recentFragment?.currentTab = tabIndex
                        recentFragment?.updateTabButtons()
                        recentFragment?.refreshContent()
                    }
                    mainActivity.updateNavigationUi()
                    return
                }

                FragmentType.FRAGMENT_EDU_DIGITALCONTENTDOWNLOAD -> {
                    openElveTiaDownload(mainActivity)
                    return
                }

                FragmentType.FRAGMENT_FILES -> {
                    mainActivity.showPopup(mainActivity.drawerListener, true)
                    return
                }

                FragmentType.FRAGMENT_MYPAGE -> {
                    mainActivity.switchFragment(FragmentType.FRAGMENT_MYPAGE, true)
                    mainActivity.updateNavigationUi()
                    return
                }

                else -> return
            }
        }

        override fun onMessage(fileKey: String) {
            val mainActivity = this@MainActivity
            mainActivity.showDocsFragment(true)
            // showDocsFragment runs first so the click goes to a DocumentsFragment. If another
            // fragment is current, the key is ignored.
            val fragment: BaseFileFragment? = mainActivity.currentFragment
            (fragment as? DocumentsFragment)?.onFileItemClicked(fileKey)
        }

        override fun onRefresh() {
            openElveTiaDownload(this@MainActivity)
        }

        override fun onReset() {
            val mainActivity = this@MainActivity
            // Listeners and the slide-up container are set up only when the inflated view is a
            // SettingLayout. Otherwise nothing is shown.
            mainActivity.getSlideUpView(R.layout.filem_setting_layout)?.let { view1: View ->
                (view1 as? SettingLayout)?.apply {
                    this.setFragmenetButtonListener(com.belvirix.flexcilnote.FragmentsTypeListener())
                    this.setAccountActionListener(MainSettingsActions(mainActivity))
                    this.setCloudStorageActionListener(
                        CloudSyncPromptCallbacks(
                            mainActivity
                        )
                    )
                    this.setSettingBackupActionListener(MainSyncCallbacks(mainActivity))
                    this.setElveTiaActionListener(SlideUpEventHandler(mainActivity))
                    this.setSlideActionController(mainActivity.slideUpContainer)
                    this.setModalPopupContainer(WeakReference(mainActivity.modalPopupContainer))
                    mainActivity.slideUpContainer?.setContentContainerBackgroundResource(
                        R.color.colorTransparent
                    )
                    mainActivity.slideUpContainer?.setSlideUpUIStatusListener(
                        MainActivityVisibilityListener(mainActivity)
                    )
                    mainActivity.showSlideUpView(this, false)
                }
            }
        }

        override fun onShow() {
            val mainActivity = this@MainActivity
            SupportLinks.openSupportSite(mainActivity)
        }
    }

    val documentListener: SyncUIDelegate
    val drawerListener: DrawerListener

    inner class EducationPopupListener : MyPageListener {

        override fun addListener(item: DDayItem) {
            val mainActivity = this@MainActivity
            mainActivity.switchFragment(FragmentType.FRAGMENT_EDU_DIGITALCONTENTDOWNLOAD, true)
            // The cast relies on switchFragment having made the download fragment current. Any
            // other fragment type throws ClassCastException.
            val fragment = mainActivity.currentFragment as EduDigitalContentDownloadFragment
            fragment.initialSelection = item
        }

        override fun onEvent(examName: String, message: String, enabled: Boolean, examDate: Long) {
            val mainActivity = this@MainActivity
            mainActivity.getModalPopupView(R.layout.popupmenu_mypage_d_day_setting)?.let { group: ViewGroup ->
                (group as? DDaySettingPopupContentsLayout)?.apply {
                    this.examNameEdit?.text = examName
                    this.encouragementEdit?.text = message
                    this.showEncouragementCheck?.isChecked = enabled
                    this.showEncouragement = enabled
                    // A date of zero or less leaves the popup's own default date in place.
                    if (examDate > 0) {
                        this.setExamDate(examDate)
                    }
                    this.setDDaySettingListener(DatePickerPopupBinder(mainActivity, this))
                    // The view size and the size passed to showModalPopup come from the same
                    // dDaySettingSize, so they must be changed together.
                    this.layoutParams.width = DrawingResources.dDaySettingSize.width.toInt()
                    this.layoutParams.height = DrawingResources.dDaySettingSize.height.toInt()
                    mainActivity.showModalPopup(this, DrawingResources.dDaySettingSize)
                }
            }
        }

        override fun refresh() {
            val mainActivity = this@MainActivity
            mainActivity.getModalPopupView(R.layout.popupmenu_time_picker)?.let { view: ViewGroup ->
                (view as? TimePickerConfirmPopupContentsLayout)?.apply {
                    this.setTimePickerListener(TargetStudyTimeListener(mainActivity))
                    this.layoutParams.width = DrawingResources.timePickerConfirmSize.width.toInt()
                    this.layoutParams.height = DrawingResources.timePickerConfirmSize.height.toInt()
                    // Any open popup that allows dismissal is closed before the time picker is
                    // shown.
                    mainActivity.modalPopupContainer?.dismissIfAllowed()
                    mainActivity.showModalPopup(this, DrawingResources.timePickerConfirmSize)
                }
            }
        }

    }

    val downloadCoordinator: ElveTiaHost

    override fun onDestroy() {
        super.onDestroy()
        // Unregister only runs when this activity is registered on the default bus.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        // The shared reference is cleared only while it still points at this instance. A newer
        // instance may already have replaced it in onResume, and clearing it then would drop that
        // instance.
        if (IoCloser.activityRef?.get() == this) {
            IoCloser.activityRef = WeakReference(null)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        cancelElveTiaDownloads()
    }

    override fun onPostResume() {
        super.onPostResume()
        // isLocked is one-shot. It is cleared after every post-resume, so the connect task runs
        // once each time the flag is set.
        if (this.isLocked) {
            // Throws IllegalStateException off the main thread, before the task is created.
            Preconditions.checkMainThread("Must be called on the UI thread")
            ClientConnectTask(this, this).execute()
        }
        this.isLocked = false
    }

    /**
     * MAIN delivery puts the handler on the UI thread, so the notification bar can be updated
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveCreateDocumentEvent(taskEvent: TaskEvent?) {
        // Events are applied only between onStart and onStop, while isSearchShown is true. Events
        // that arrive while the activity is stopped are dropped.
        if (this.isSearchShown) {
            this.createDocumentNotificationBar?.updateState(taskEvent)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        this.activityResultListener?.onPermissionResult(requestCode)
        this.activityResultHandler?.handlePermissionResult(requestCode)
    }

    override fun onResume() {
        super.onResume()
        // The document list is saved on each resume, before the fragment refresh below.
        DocumentManager.saveDocumentList(true)
        val cache = JaldeToState.cache
        if (cache != null && !cache.isEmpty()) {
            cache.clear()
        }
        val fragment: BaseFileFragment? = this.currentFragment
        if (fragment is DocumentsFragment) {
            fragment.onFabStateRefreshed()
        }
        observeNetworkState()
        // Published on every resume, so the shared reference follows the most recently resumed
        // instance.
        IoCloser.activityRef = WeakReference(this)
        if (SharedListHolder.isHuawei() && resources.configuration.locales[0].country != "CN") {
            val products: List<String> = ProductCatalog.products
        }
        // The foreground call here and the background call in onStop use the same condition, so
        // the tracker sees matching transitions.
        if (EduClient.isEduAccount() && StudyMonitoringManager.isEnabled(this)) {
            StudyMonitoringManager.tracker.onForeground(false, this)
        }
        StudyMonitoringManager.checkDayChange(this)
        // The bar stays visible only while a document creation is still running.
        if (!DocumentCreationState.inProgress) {
            this.createDocumentNotificationBar?.visibility = View.GONE
        }
    }

    override fun onStart() {
        super.onStart()
        updateKeepScreenOnStatus()
        if (DownloadListManager.factory.get(this) != null) {
            ActionHolder()
        }
        // isSearchShown mirrors the started state. It is set here and cleared in onStop.
        this.isSearchShown = true
    }

    override fun onStop() {
        super.onStop()
        if (EduClient.isEduAccount() && StudyMonitoringManager.isEnabled(this)) {
            StudyMonitoringManager.tracker.onBackground(false)
            StudyMonitoringManager.tracker.removeObserver(this)
        }
        this.isSearchShown = false
    }

    /**
     * No-op in compact layouts. Each call flips hasPendingRefresh: true targets the closed
     * side-menu width, false the open width.
     */
    fun onTogglePane(view: View) {
        if (ViewMetrics.isCompactLayout()) {
            return
        }
        this.hasPendingRefresh = !this.hasPendingRefresh
        val intValue = if (this.hasPendingRefresh) {
            resources.getDimension(R.dimen.close_sidemenu_size).toInt()
        } else {
            resources.getDimension(R.dimen.open_sidemenu_size).toInt()
        }
        // Animate the side menu container from its current width to the target width
        findViewById<LinearLayout>(R.id.sidemenu_container)?.let { view: LinearLayout ->
            this.currentFragment?.onProgressUpdated(window.decorView.width, intValue.toInt())
            WidthAnimation().apply {
                this.targetView = view
                this.duration = 400
                // Starting from the current laid-out width lets a toggle during a running
                // animation continue from the width already reached.
                this.startWidth = view.width
                this.endWidth = intValue.toInt()
                view.startAnimation(this)
            }
        }
    }

    /**
     * Clears the pending queue, marks processing completed and detaches the listener, so no
     * callbacks reach this activity after it leaves the window. Does nothing when no manager
     * exists for this activity.
     */
    fun cancelElveTiaDownloads() {
        DownloadListManager.factory.get(this)?.let { manager ->
            manager.downloadQueue.clear()
            DownloadListManager.downloadManager.processCompleted()
            manager.listener = null
        }
    }

    fun observeNetworkState() {
        val state = EduClient.cache.state()
        EduClient.cache.load(
            this,
            UiThreadResultCallback(
                state,
                findViewById<View>(R.id.id_network_disconnect_caustion) as? ViewGroup,
                this
            )
        )
    }

    fun handleIncomingUri(uri: Uri?) {
        // The URI is handled through the decor view's handler after 250 ms, on the UI thread,
        // instead of inline.
        window.decorView.postDelayed(i_2(this, 6, uri), 250)
    }

    /**
     * Reports whether the current fragment is in selection mode, or has a pending refresh for the
     * download fragment. Returns false for any other fragment or when none is shown.
     */
    fun hasUnsavedChanges(): Boolean {
        val fragment: BaseFileFragment? = this.currentFragment
        if (fragment is DocumentsFragment) {
            return (fragment as DocumentsFragment).isSelectionMode
        }
        if (fragment is TrashFragment) {
            return (fragment as TrashFragment).selectionMode
        }
        if (fragment is RecentFavoriteFragment) {
            return (fragment as RecentFavoriteFragment).isSelectionMode
        }
        if (fragment is EduDigitalContentDownloadFragment) {
            // Falls back to false when the download list layout is not present.
            return ((fragment as? EduDigitalContentDownloadFragment)?.downloadListLayout?.pendingRefresh ?: false) as Boolean
        }
        return false
    }
}
