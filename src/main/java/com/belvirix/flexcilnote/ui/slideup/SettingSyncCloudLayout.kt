/*
 * Runs the cloud sync section of the settings screen. It is a LinearLayout that, once inflated,
 * caches its child views and wires its option rows, switch and account button to listeners. It
 * then draws the Google Drive account state and the auto-sync choice from AppSettings and
 * CloudSyncManager. Redraws are launched on the main dispatcher, while the sync folder name is
 * fetched on the IO dispatcher, with the saved name shown until the fetch returns. The panel puts
 * an observer under one fixed key in CloudSyncManager's observer map when inflated and whenever
 * its window becomes visible, and removes that entry on detach. The nested callback classes redraw
 * the panel when host requests finish.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.TaskRunnable
import androidx.appcompat.widget.SwitchCompat
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R
import auth.google.CloudSyncDoneListener
import app.ui.callbacks.UiTaskRunnable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.popup2.DeleteClickListener
import app.click2.DelayedClickAction
import app.pdf.settings.AppSettings
import app.pdf.settings.SyncSettings
import app.listener.SettingSyncCloudClickListener
import app.listener.SettingSyncCloudObserver
import app.listener.SettingSyncCloudOptionClickListener
import app.listener.SettingSyncCloudResetRunnable
import app.toggle.SettingToggleListener
import app.settings.CloudSyncManager
import app.cloudsync.CloudSyncObserver
import app.cloudsync.WritingHost
import app.cloudsync.ConnectAction

class SettingSyncCloudLayout : LinearLayout {
    /**
     * Every instance uses this same key, so two panels alive at once share one map entry: the
     * later put replaces the earlier, and a detach removes whichever observer is stored.
     */
    val CONNECTION_OBSERVER_KEY = "SettingSyncCloudLayout"

    /**
     * The three view fields are filled in onFinishInflate and stay null before then, or when the
     * layout lacks that id, so each use is null-safe.
     */
    private var lastSyncedTimeView: TextView? = null
    private var syncDetailSection: ViewGroup? = null
    private var autoSyncSwitch: SwitchCompat? = null

    companion object {
        const val DEFAULT_VALUE: Int = 0
    }

    /**
     * Only CloudConnectionCallback writes this in the shown code, setting it back to false when a
     * sync ends.
     */
    var isSyncing: Boolean = false

    /**
     * The panel's requests to the host. The click listeners call them by the on*Requested names;
     * the settings screen implements them and passes them on to its cloud storage listener.
     */
    interface SyncActionListener {
        /** Auto sync is limited to Wi-Fi and there is none: ask whether to sync anyway. */
        fun onServiceChangeRequested(onWantChange: AutoSyncRefreshAction, onCancel: EmptyUnitAction)
        /**
         * Receives a callback whose onCloudSyncDone redraws the account section and clears
         * isSyncing.
         */
        fun onConnectCloudService(cloudServiceListener: CloudActions.CloudConnectionCallback)
        /** Disconnect the account; either action redraws the panel afterwards. */
        fun onRefreshCloudAccount(
            completion: CloudActions.RefreshCloudAccountAction,
            failed: CloudActions.RefreshCloudAccountErrorAction
        )

        /**
         * These defaults only forward, so an implementer needs to supply just the three abstract
         * methods.
         */
        fun onConnectRequested(successAction: AutoSyncRefreshAction, cancelToggleAction: EmptyUnitAction) =
            onServiceChangeRequested(successAction, cancelToggleAction)
        fun onDisconnectRequested(timeoutAction: CloudActions.RefreshCloudAccountAction, failAction: CloudActions.RefreshCloudAccountErrorAction) =
            onRefreshCloudAccount(timeoutAction, failAction)
        fun onSyncRequested(cloudSyncDone: CloudActions.CloudConnectionCallback) = onConnectCloudService(cloudSyncDone)
    }

    /** Told once the host's Drive connect attempt has ended. */
    interface ActionCallback {
        /**
         * MainActivity.connectGoogleDrive calls this after both success and failure, so it cannot
         * tell the two apart.
         */
        fun onResult()
    }

    @JvmField
    var actionListener: SyncActionListener? = null

    /**
     * Only the XML inflation constructor exists, so the panel must come from a layout file, which
     * is also what makes onFinishInflate run.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    }

    fun setActionListener(listener: SyncActionListener?) {
        this.actionListener = listener
    }

    /**
     * Elapsed milliseconds since the last sync; both callers treat null or a value of zero or less
     * as having no time to show.
     */
    private fun getLastestSyncPassedTime(): Long? {
        return null
    }

    /**
     * Picks the largest unit whose truncated count is nonzero. For example, 5,400,000 ms gives
     * 5400 s, 90 min, 1 h and 0 days, so the hours text is used with 1. The result is then put
     * into the lastsynced format.
     */
    private fun getLastestSyncTimeText(): String {
        val appResource = context.resources
        try {
            val baseTimeText = appResource.getString(R.string.setting_sync_lastsynced_fmt)
            val timePassed = this.getLastestSyncPassedTime()
            if (timePassed == null || timePassed <= 0L) {
                return ""
            } else {
                // Each division truncates, so under 60,000 ms the seconds text is used, showing 0
                // for anything under one second.
                val passedSeconds: Long = (timePassed.toFloat() / 1000F).toLong()
                val passedMinutes: Long = (passedSeconds / 60F).toLong()
                val passedHours: Long = (passedMinutes / 60F).toLong()
                val passedDays: Long = (passedHours / 24F).toLong()
                val daysPassedText: String = if (passedDays > 0L) {
                    String.format(appResource.getString(R.string.days_ago_str_fmt), passedDays)
                } else if (passedHours > 0L) {
                    String.format(appResource.getString(R.string.hours_ago_str_fmt), passedHours)
                } else if (passedMinutes > 0L) {
                    String.format(appResource.getString(R.string.minutes_ago_str_fmt), passedMinutes)
                } else {
                    String.format(appResource.getString(R.string.seconds_ago_str_fmt), passedSeconds)
                }

                // The unit text is substituted into the outer lastsynced format, so that string
                // must take one string argument.
                return String.format(baseTimeText, daysPassedText)
            }
        } catch (exp: Exception) {
            // Any resource or format failure gives an empty label instead of throwing to the
            // caller.
            return ""
        }
    }

    /** Redraws the auto-sync choice after the option listeners changed it. */
    fun updateLayout() = updateAutoSyncOptSelectionToUI()

    /**
     * The body is queued on the main dispatcher, so it runs after the current main-thread work.
     * When the stored flag differs from the switch, setting isChecked also fires the
     * SettingToggleListener attached in onFinishInflate.
     */
    fun updateAutoSyncOptSelectionToUI() {
        CoroutineScope(Dispatchers.Main).launch {
            if (autoSyncSwitch != null) {
                autoSyncSwitch!!.isChecked = AppSettings.syncSettings.showCloudSyncFmcToast
            }

            // update auto sync behavior option.
            val checkAlways = this@SettingSyncCloudLayout.findViewById<View>(R.id.id_sync_opt_always_check) as? ImageView
            val checkWifi = this@SettingSyncCloudLayout.findViewById<View>(R.id.id_sync_opt_wifi_check) as? ImageView
            val curAutoSyncBehavior = AppSettings.syncSettings.autoSyncBehavior
            if (curAutoSyncBehavior == SyncSettings.AutoSyncBehavior.ONLY_WIFI.value) {
                checkAlways?.isSelected = false
                checkWifi?.isSelected = true
            } else if (curAutoSyncBehavior == SyncSettings.AutoSyncBehavior.ALWAYS.value) {
                checkAlways?.isSelected = true
                checkWifi?.isSelected = false
            } else {
                // Any value other than the two known ones is drawn the same as ONLY_WIFI.
                checkAlways?.isSelected = false
                checkWifi?.isSelected = true
            }
        }
    }

    /**
     * Every call re-checks sign-in and replaces the account button's click listener, so the
     * button's action follows the latest state.
     */
    fun updateCloudAccountUI() {
        // update cloud account UI.
        CoroutineScope(Dispatchers.Main).launch {
            val buttonActionConnect = this@SettingSyncCloudLayout.findViewById<View>(R.id.id_sign_action_google_drive) as? Button
            // Re-enabled on every redraw, which undoes any earlier disabling of the button.
            buttonActionConnect?.setEnabled(true)
            val titleConnect = this@SettingSyncCloudLayout.findViewById<View>(R.id.id_google_drive_title) as? TextView
            val googleDriveAccountService = CloudSyncManager.googleDriveSync.googleDriveAccountService
            val isGoogleDriveLinked = googleDriveAccountService.isGoogleSignedIn()
            if (isGoogleDriveLinked) {
                syncDetailSection?.visibility = View.VISIBLE
                // A null profile name leaves the title empty rather than keeping the old text.
                titleConnect?.text = googleDriveAccountService.profileDisplayName() ?: ""
                buttonActionConnect?.setText(R.string.setting_sync_disconnect)
                buttonActionConnect?.setOnClickListener(SettingSyncCloudClickListener(this@SettingSyncCloudLayout, 1))

                // update synced time if needed.
                this@SettingSyncCloudLayout.updateSyncedTime()

                val textViewFolderName = this@SettingSyncCloudLayout.findViewById<View>(R.id.id_sync_folder_name) as? TextView
                // update watching folder root name.
                CoroutineScope(Dispatchers.IO).launch {
                    CloudSyncManager.getWatchingFolderNameAsync(context = context, onSuccess = ({
                        titleFolder: String ->

                        textViewFolderName?.text = titleFolder
                    }), onError = {
                        errorCode: Int, errorMessage: String ->

                        textViewFolderName?.text = AppSettings.syncSettings.latestGoogleDriveFolderName
                    }, timeoutMilliseconds = (60 * 1000).toLong())

                }
            } else {
                // Signed out, the detail section is hidden and the title and button return to
                // their connect texts.
                syncDetailSection?.visibility = View.GONE
                titleConnect?.setText(R.string.setting_sync_googledrive_title)
                buttonActionConnect?.setText(R.string.setting_sync_connect)
                buttonActionConnect?.setOnClickListener(SettingSyncCloudOptionClickListener(this@SettingSyncCloudLayout, 1))
            }
        }
    }

    /**
     * Refreshes the last-synced label, then decides whether to schedule a follow-up one second
     * later.
     */
    fun updateSyncedTime() {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                lastSyncedTimeView?.text = getLastestSyncTimeText()
            } catch (exp: Exception) {
            }
        }
        // This check runs at once, while the label update above has only been queued.
        if (this@SettingSyncCloudLayout.visibility == View.VISIBLE) {
            val timePassed = this.getLastestSyncPassedTime()
            if (timePassed == null || timePassed <= 0L) {
                return
            } else if (timePassed < (60 * 1000)) {
                // Scheduled only while the panel is visible and the last sync is under 60,000 ms
                // old; at a minute or more, or with no time, nothing is posted.
                this@SettingSyncCloudLayout.postDelayed(UiTaskRunnable(7, this@SettingSyncCloudLayout), 1000)
            }
        }
    }

    /**
     * Views are cached before the update calls below, because those calls read the cached fields.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        this.lastSyncedTimeView = this.findViewById<View>(R.id.id_lastest_synctime) as? TextView
        this.syncDetailSection = this.findViewById<View>(R.id.id_sync_detail_opt_section) as? ViewGroup

        this.autoSyncSwitch = this.findViewById<View>(R.id.id_switch_show_cloud_fmc_noti_toast) as? SwitchCompat
        autoSyncSwitch?.setOnCheckedChangeListener(SettingToggleListener(9))

        var linkCloudProviderDisclosure = this.findViewById<View>(R.id.id_google_api_disclosure_tv) as? TextView
        linkCloudProviderDisclosure?.setOnClickListener(DelayedClickAction(17, this))

        val actionCloudButton = this.findViewById<View>(R.id.id_sync_cloud_action) as? Button
        actionCloudButton?.setOnClickListener(DeleteClickListener(this, 26))

        // listen for sync opt
        val syncOptAlwaysContainer = this.findViewById<View>(R.id.id_sync_opt_always_container) as? ViewGroup
        // The two option rows use different listener classes, both with 0;
        // updateAutoSyncOptSelectionToUI redraws their check marks afterwards.
        syncOptAlwaysContainer?.setOnClickListener(SettingSyncCloudClickListener(this, 0))

        val syncOptWifiContainer = this.findViewById<View>(R.id.id_sync_opt_wifi_container) as? ViewGroup
        syncOptWifiContainer?.setOnClickListener(SettingSyncCloudOptionClickListener(this, 0))

        val textViewFolderName = this.findViewById<View>(R.id.id_sync_folder_name) as? TextView
        // update watching folder root name.
        textViewFolderName?.text = AppSettings.syncSettings.latestGoogleDriveFolderName

        // setup UI.
        this.updateCloudAccountUI()
        // Both redraws are only queued here and run after inflation returns.
        this.updateAutoSyncOptSelectionToUI()

        // add cloud setting change observer.
        CloudSyncManager.cloudAccountSwitchingAndProcessObservers.put(
                CONNECTION_OBSERVER_KEY, SettingSyncCloudObserver(this))
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // remove cloud setting change observer.
        CloudSyncManager.cloudAccountSwitchingAndProcessObservers.let {
            // Removes by key alone, so it also drops an observer that another panel put under the
            // same key.
            if (it.containsKey(CONNECTION_OBSERVER_KEY)) {
                it.remove(CONNECTION_OBSERVER_KEY)
            }
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)

        // This also fires when an ancestor's visibility changes. post defers the task until after
        // the current main-thread message.
        if (visibility == View.VISIBLE) {
            post(TaskRunnable(26, this))
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)

        // Re-registers after a detach removed the entry; the same key keeps this from duplicating
        // the one put in onFinishInflate.
        if (visibility == View.VISIBLE) {
            // add cloud setting change observer.
            CloudSyncManager.cloudAccountSwitchingAndProcessObservers.put(
                    CONNECTION_OBSERVER_KEY, SettingSyncCloudObserver(this))
        }
    }

    // Refreshes the auto sync options, then runs the given sync task.
    class AutoSyncRefreshAction(
            private val layout: SettingSyncCloudLayout,
            private val syncRunnable: SettingSyncCloudResetRunnable) : () -> Unit {
        override fun invoke() {
            // The redraw is only queued on the main dispatcher, so syncRunnable.run() executes
            // before the check marks change.
            layout.updateAutoSyncOptSelectionToUI()
            syncRunnable.run()
        }
    }

    /**
     * A no-op used where a cancel callback is required but nothing should happen.
     */
    object EmptyUnitAction : () -> Unit {
        override fun invoke() {
        }
    }

    class ShowConnectFailedTask(private val layout: SettingSyncCloudLayout) : suspend (CoroutineScope) -> Unit {
        /** The form the dispatchers call, with an unused second argument. */
        constructor(layout: SettingSyncCloudLayout, @Suppress("UNUSED_PARAMETER") unused: Any?) : this(layout)

        /**
         * Toast.makeText needs a thread with a Looper, so this must be invoked from such a thread,
         * for example the main thread.
         */
        override suspend fun invoke(scope: CoroutineScope) {
            Toast.makeText(layout.context, R.string.err_failed_connect_network, Toast.LENGTH_LONG).show()
        }
    }

    class SyncCallbackAdapter(private val layout: SettingSyncCloudLayout) : CloudSyncObserver {
        override fun onBegin() {
        }

        /**
         * Only the end of a sync is acted on: a short toast, then a refresh of the last-synced
         * label; onBegin and onWriteDocs ignore their events.
         */
        override fun onEnd() {
            CoroutineScope(Dispatchers.Main).launch {
                Toast.makeText(layout.context, R.string.cloudsync_processing_complete_msg, Toast.LENGTH_SHORT).show()
                layout.updateSyncedTime()
            }
        }

        override fun onWriteDocs() {
        }
    }

    /** The callbacks the panel hands to the host's account requests. */
    object CloudActions {
    /**
     * The success and error actions both just redraw the account section, so either outcome leaves
     * the panel matching the current sign-in state.
     */
    class RefreshCloudAccountAction(private val layout: SettingSyncCloudLayout) : () -> Unit {
        override fun invoke() {
            layout.updateCloudAccountUI()
        }
    }

    class RefreshCloudAccountErrorAction(private val layout: SettingSyncCloudLayout) : () -> Unit {
        override fun invoke() {
            layout.updateCloudAccountUI()
        }
    }

    class RegisterResultListenerTask(private val layout: SettingSyncCloudLayout) : suspend (CoroutineScope) -> Unit {
        /** The form the option listener calls, with an unused second argument. */
        constructor(layout: SettingSyncCloudLayout, @Suppress("UNUSED_PARAMETER") unused: Any?) : this(layout)

        override suspend fun invoke(scope: CoroutineScope) {
            // When the view's context is not itself a MainActivity, for example a wrapping
            // context, the cast gives null and no connect attempt starts.
            val activity = layout.context as? MainActivity
            activity?.connectGoogleDrive(object : ActionCallback {
                override fun onResult() {
                }
            })
        }
    }

    class CloudConnectionCallback(private val layout: SettingSyncCloudLayout) : CloudSyncDoneListener {
        /**
         * Redraws the account section, sends an onSettingSync log to a WritingHost context, and
         * clears isSyncing.
         */
        override fun onCloudSyncDone() {
            layout.updateCloudAccountUI()
            (layout.context as? WritingHost)?.onLog("onSettingSync", true, null)
            layout.isSyncing = false
        }
    }
    }
}

/**
 * Connects Google Drive with the saved account: the app's sync folder is looked up, its name
 * kept as the watched folder, and [callback] told when the attempt ends either way.
 */
internal fun MainActivity.connectGoogleDrive(callback: SettingSyncCloudLayout.ActionCallback) {
    // The failure lambda ignores its two arguments, so the callback receives no error details.
    ConnectAction(this, { callback.onResult() }, { _, _ -> callback.onResult() }).invoke()
}
