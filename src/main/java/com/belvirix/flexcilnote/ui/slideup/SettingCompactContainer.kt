/*
 * Shows one settings category at a time and routes the panels' actions to listeners the host
 * supplies. Each setter stores its value and, where a child panel needs it, looks that panel up by
 * id and wires an adapter to it, so setters only reach panels that are already inflated.
 * setCategory makes one panel visible, and the account adapter opens the delete-account caution
 * sheet through slideActionController and runs password changes on the IO dispatcher. The dim
 * fades in through fadeInDimmedBackground and out through the companion's fadeOutDimmedBackground.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.ActivityUtils
import app.click.HideRunnable
import app.click2.DelayedClickAction
import app.editor.keyboard.ClickDispatcher
import app.listener.CloudStorageActionListener
import app.listener.SettingCompactBackupListener
import app.listener.SettingCompactDimmedListener
import app.listener.SettingSyncCallback
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.modalpopup.ModalPopupContainerLayout
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * One settings category shown on its own in a slide-up, for compact screens where the settings
 * list and its details do not fit side by side. SettingLayout.showCategoryDetail hands it the
 * category and the host's listeners.
 */
class SettingCompactContainer(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Read when delete account is tapped, not when the listener is set, so it can be supplied
     * later; null makes that tap do nothing.
     */
    @JvmField
    var slideActionController: SlideUpContentController? = null

    /**
     * Public so the password-changed continuation can reach it; that continuation calls
     * onChangePasswordRequested on it after its callback.
     */
    @JvmField
    var accountActionListener: SettingLayout.AccountActionListener? = null

    /** The host's backup and restore actions; read by the file selector listeners. */
    @JvmField
    var settingSyncCallback: SettingSyncCallback? = null

    private var cloudStorageActionListener: CloudStorageActionListener? = null
    /**
     * Held through a weak reference, so this container does not keep the popup container from
     * being collected.
     */
    private var modalPopupContainer: WeakReference<ModalPopupContainerLayout>? = null
    /**
     * Null until onFinishInflate finds id_dimmed_bg, or if the layout lacks that view; both fade
     * methods then return at once.
     */
    private var dimmedBackground: View? = null
    private var category: SettingLayout.SettingCategory? = null

    /**
     * setCategory walks these ten pairs; a category absent from the map would leave every listed
     * panel hidden.
     */
    private val panelIds = mapOf(
        SettingLayout.SettingCategory.ABOUT to R.id.id_setting_about,
        SettingLayout.SettingCategory.GENERAL to R.id.id_setting_general,
        SettingLayout.SettingCategory.VIEWER to R.id.id_setting_viewer,
        SettingLayout.SettingCategory.BACKUP to R.id.id_setting_backup,
        SettingLayout.SettingCategory.FEEDBACK to R.id.id_setting_feedback,
        SettingLayout.SettingCategory.SYNC_CLOUD to R.id.id_setting_sync_clode,
        SettingLayout.SettingCategory.LAB to R.id.id_setting_lab,
        SettingLayout.SettingCategory.DEBUG to R.id.id_setting_debug,
        SettingLayout.SettingCategory.AUDIORECORDING to R.id.id_setting_audiorecord,
        SettingLayout.SettingCategory.MYACCOUNT to R.id.id_setting_myaccount
    )

    /**
     * Runs once the children are inflated; a view missing from the layout is skipped through the
     * safe calls and gets no listener.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        dimmedBackground = findViewById(R.id.id_dimmed_bg)
        findViewById<View>(R.id.id_back_btn)?.setOnClickListener(ClickDispatcher(17, this))
        (findViewById<View>(R.id.id_setting_goto_premium_btn) as? ImageView)?.setOnClickListener(
            DelayedClickAction(13, this)
        )
        // Backup from the compact detail goes through the same host action as the full screen;
        // the listener then opens the file selector in this container's slide-up.
        (findViewById<View>(R.id.id_setting_backup) as? SettingBackupLayout)?.setActionListener(
            object : SettingBackupLayout.ActionListener {
                // Both handlers read settingSyncCallback at tap time, so setBackupActionListener
                // may run after inflation; a null callback makes the tap do nothing.
                override fun onResetClicked() {
                    settingSyncCallback?.reset()
                }

                override fun onBackupClicked() {
                    settingSyncCallback?.addAction(SettingCompactBackupListener(this@SettingCompactContainer))
                }
            }
        )
    }

    /** Shows the panel of [category] and hides the others. */
    fun setCategory(category: SettingLayout.SettingCategory) {
        this.category = category
        // Example: setCategory(BACKUP) sets id_setting_backup to VISIBLE and the other nine panels
        // to GONE.
        for ((cat, id) in panelIds) {
            findViewById<View>(id)?.visibility = if (cat == category) View.VISIBLE else View.GONE
        }
    }

    /**
     * A null listener also clears the my-account panel's listener, since null is passed through to
     * it.
     */
    fun setAccountActionListener(listener: SettingLayout.AccountActionListener?) {
        accountActionListener = listener
        (findViewById<View>(R.id.id_setting_myaccount) as? SettingMyAccountLayout)?.setActionListener(
            listener?.let { account ->
                object : SettingMyAccountLayout.ActionListener {
                    override fun onSignOutClicked() = account.onSignOutRequested()

                    // As in the wide panel: the caution sheet first, the host deletes on its confirm.
                    override fun onDeleteAccountClicked() {
                        // Silently does nothing if no controller is set or the found view is not
                        // the caution container.
                        val sheet = slideActionController?.findViewGroup(
                            R.layout.filem_setting_sconnaccount_delete_causion_container
                        ) as? SettingSconnAccountDetailContainer ?: return
                        sheet.initLayout()
                        val inner = slideActionController?.innerSlideupLayout ?: return
                        inner.setContentContainerBackgroundResource(R.color.colorTransparent)
                        // Back presses go to the sheet while it is showing.
                        inner.setOnInterceptBackPressListener(sheet)
                        sheet.setContentActionListener(object : SettingSconnAccountDetailContainer.ContentAction {
                            override fun onCancel() = inner.hide(false)
                            override fun onConfirm() {
                                // Deletion itself is left to the host; this only forwards the
                                // confirm and closes the sheet.
                                account.onDeleteAccountRequested()
                                inner.hide(false)
                            }
                        })
                        inner.setSlideUpUIStatusListener(SettingCompactDimmedListener(this@SettingCompactContainer))
                        slideActionController?.showContent(sheet, false, false)
                    }

                    // The page has just shown its change-password sheet in its own slide-up; the
                    // change runs here and tells the host once done, as the wide panel's does.
                    override fun onChangePasswordClicked() {
                        // Uses the panel's own slide-up container, not slideActionController,
                        // because the sheet was shown there.
                        val sheetHost = (findViewById<View>(R.id.id_setting_myaccount) as? SettingMyAccountLayout)?.slideUpContainer
                        // If the panel, its container or the current content is gone, or the
                        // content is another type, no handler is installed.
                        val sheet = sheetHost?.getCurrentContentViewGroup()?.get() as? SettingSconnAccountDetailContainer ?: return
                        sheet.setContentActionListener(object : SettingSconnAccountDetailContainer.ContentAction {
                            override fun onCancel() = sheetHost.hide(false)
                            override fun onConfirm() = sheetHost.hide(false)
                            override fun onChangePassword(currentPw: String, newPw: String, onSuccess: () -> Unit, onError: (String, Int) -> Unit) {
                                // Each request launches on the IO dispatcher in a new scope;
                                // PasswordChangeCoroutine receives the success and error callbacks
                                // to report the result.
                                CoroutineScope(Dispatchers.IO).launch {
                                    PasswordChangeCoroutine(this@SettingCompactContainer, currentPw, newPw, onSuccess, onError).run()
                                }
                            }
                        })
                    }
                }
            }
        )
    }

    /**
     * Only stores the callback; the backup panel's handlers read it at tap time.
     */
    fun setBackupActionListener(listener: SettingSyncCallback?) {
        settingSyncCallback = listener
    }

    fun getSettingSyncCallback(): SettingSyncCallback? = settingSyncCallback

    /**
     * As with the account listener, null clears the cloud panel's listener; the refresh callbacks
     * are wrapped before they reach the host.
     */
    fun setCloudStorageActionListener(listener: CloudStorageActionListener?) {
        cloudStorageActionListener = listener
        (findViewById<View>(R.id.id_setting_sync_clode) as? SettingSyncCloudLayout)?.setActionListener(
            listener?.let { cloud ->
                object : SettingSyncCloudLayout.SyncActionListener {
                    override fun onServiceChangeRequested(
                        onWantChange: SettingSyncCloudLayout.AutoSyncRefreshAction,
                        onCancel: SettingSyncCloudLayout.EmptyUnitAction
                    ) = cloud.requestServiceChange(onWantChange, onCancel)

                    override fun onConnectCloudService(
                        cloudServiceListener: SettingSyncCloudLayout.CloudActions.CloudConnectionCallback
                    ) = cloud.connectCloudService(cloudServiceListener)

                    override fun onRefreshCloudAccount(
                        completion: SettingSyncCloudLayout.CloudActions.RefreshCloudAccountAction,
                        failed: SettingSyncCloudLayout.CloudActions.RefreshCloudAccountErrorAction
                    ) = cloud.refreshCloudAccount(SyncCloudFirstAction(completion), SyncCloudSecondAction(failed))
                }
            }
        )
    }

    /**
     * Also handed to the my-account panel, so both use the same controller.
     */
    fun setSlideActionController(controller: SlideUpContentController?) {
        slideActionController = controller
        (findViewById<View>(R.id.id_setting_myaccount) as? SettingMyAccountLayout)?.slideActionController = controller
    }

    /**
     * Forwarded to the my-account panel as the same weak reference.
     */
    fun setModalPopupContainer(container: WeakReference<ModalPopupContainerLayout>?) {
        modalPopupContainer = container
        (findViewById<View>(R.id.id_setting_myaccount) as? SettingMyAccountLayout)?.setModalPopupContainer(container)
    }

    /** Fades the dim in over [duration] ms, starting from transparent. */
    fun fadeInDimmedBackground(colorResId: Int, duration: Long) {
        val dim = dimmedBackground ?: return
        // Alpha is zeroed before the view is made visible, so it never shows at full opacity
        // before the fade begins.
        dim.alpha = 0f
        dim.setBackgroundResource(colorResId)
        dim.visibility = View.VISIBLE
        ActivityUtils.withAccelerateInterpolator(dim.animate().alpha(1f).setDuration(duration)).start()
    }

    companion object {
        /** Length of the dim fade when the container itself closes, in ms. */
        const val ANIMATION_DURATION: Int = 250

        /** Fades the dim out over [duration] ms and then removes it from the layout. */
        @JvmStatic
        fun fadeOutDimmedBackground(container: SettingCompactContainer, duration: Long) {
            // Without a dim view this returns at once and nothing is animated.
            val dim = container.dimmedBackground ?: return
            ActivityUtils.withAccelerateInterpolator(dim.animate().alpha(0f).setDuration(duration).withEndAction(HideRunnable(1, dim))).start()
        }
    }
}
