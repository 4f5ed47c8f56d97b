/*
 * Builds the settings panel from XML, then links its category sub-panels and side buttons to
 * callbacks the host supplies. onFinishInflate looks up every child view, connects each panel's
 * actions to the matching host listener, attaches the side-button click listeners and picks the
 * starting panel. Listener fields are read when an event fires, so the host can set them through
 * the setters after inflation. Account deletion, password change and the compact category view
 * open in an inner slide-up layout from slideActionController, and their status listeners fade
 * dimmedBackground in and out. The lateinit buttons exist only after onFinishInflate, so
 * selectButton must not be called before it.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ActivityUtils
import app.control.ViewMetrics
import billing.SharedListHolder
import app.listeners2.FragmentButtonListener
import app.help.SupportLinks
import app.listener.AboutFeedbackClickListener
import app.listener.AccountBackupLabClickListener
import app.listener.SettingBackupResultListener
import app.listener.CloudStorageActionListener
import app.listener.FeedbackActionListener
import app.listener.GeneralAudioClickListener
import app.listener.ModalActionListener
import app.listener.SettingClickListener
import app.listener.SettingSyncCallback
import app.listener.SlideStatusListener
import app.ui.callbacks.UiTaskRunnable
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.modalpopup.ModalPopupContainerLayout
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Only the (Context, AttributeSet) constructor exists, so the view comes from XML. Panel fields
 * stay null, and the lateinit buttons stay unset, until onFinishInflate runs.
 */
class SettingLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    var goToPremiumLayout: LinearLayout? = null
    private var purchaseLayout: FrameLayout? = null
    var aboutLayout: SettingAboutLayout? = null
    var generalLayout: SettingGeneralLayout? = null
    var viewerLayout: SettingViewerLayout? = null
    var backupLayout: SettingBackupLayout? = null
    var labLayout: SettingLabLayout? = null
    var audioRecordLayout: SettingAudioRecordLayout? = null
    var myAccountLayout: SettingMyAccountLayout? = null
    var feedbackLayout: SettingFeedbackLayout? = null
    var debugLayout: SettingDebugLayout? = null
    lateinit var btnAbout: Button
    lateinit var btnGeneral: Button
    lateinit var btnViewer: Button
    lateinit var btnFeedback: Button
    lateinit var btnBackup: Button
    lateinit var btnLab: Button
    lateinit var btnAudioRecording: Button
    lateinit var btnMyAccount: Button
    private lateinit var btnDebug: Button
    private lateinit var btnSyncCloud: Button
    private var storeButton: Button? = null
    /**
     * Opens secondary content: the account detail containers and the compact category container.
     * While it is null, those actions return or do nothing.
     */
    @JvmField
    var slideActionController: SlideUpContentController? = null
    var dimmedBackground: View? = null
    var fragmentButtonListener: FragmentButtonListener? = null

    /**
     * Held as a weak reference, so this layout does not keep the popup container alive. The same
     * reference is passed on to the account panel and to the compact container.
     */
    private var modalPopupContainer: WeakReference<ModalPopupContainerLayout>? = null
    private var cloudStorageActionListener: CloudStorageActionListener? = null
    var syncCloudLayout: SettingSyncCloudLayout? = null

    @JvmField
    var backupActionListener: SettingSyncCallback? = null
    @JvmField
    var elveTiaActionListener: ModalActionListener? = null

    /**
     * Host callbacks. Password change and account deletion reach the host only through the confirm
     * action of their detail containers. Sign-out is forwarded straight from the account panel.
     */
    interface AccountActionListener {
        fun onChangePasswordRequested()
        fun onDeleteAccountRequested()
        fun onSignOutRequested()
    }

    @JvmField
    var accountActionListener: AccountActionListener? = null

    /**
     * The enum constant itself is what showCategoryDetail hands to the compact container. value
     * runs from 0 to 10 in declaration order.
     */
    enum class SettingCategory(val value: Int) {
        ABOUT(0),
        GENERAL(1),
        VIEWER(2),
        BACKUP(3),
        FEEDBACK(4),
        SYNC_CLOUD(5),
        LAB(6),
        DEBUG(7),
        AUDIORECORDING(8),
        MYACCOUNT(9),
        STORE(10);
    }

    /**
     * True when any of these six panels failed to inflate, or when ViewMetrics reports a compact
     * layout, whatever the panels are. Backup, lab, sync and account panels are not checked.
     * Example: all panels present on a compact screen still gives true, so onFinishInflate skips
     * the My Account default.
     */
    fun isIncomplete(): Boolean {
        return this.aboutLayout == null || this.generalLayout == null || this.viewerLayout == null
                || this.audioRecordLayout == null || this.feedbackLayout == null || this.debugLayout == null
                || ViewMetrics.isCompactLayout()
    }

    /**
     * The order of steps matters: panels are found and wired first, then the buttons. isIncomplete
     * comes last because it reads the panel fields and uses btnMyAccount.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        // The safe casts turn a missing id, or a view of another type, into null, and every later
        // use of these fields goes through a null-safe call.
        this.aboutLayout = findViewById<View>(R.id.id_setting_about) as? SettingAboutLayout
        this.generalLayout = findViewById<View>(R.id.id_setting_general) as? SettingGeneralLayout
        this.viewerLayout = findViewById<View>(R.id.id_setting_viewer) as? SettingViewerLayout
        this.backupLayout = findViewById<View>(R.id.id_setting_backup) as? SettingBackupLayout
        this.labLayout = findViewById<View>(R.id.id_setting_lab) as? SettingLabLayout
        this.syncCloudLayout = findViewById<View>(R.id.id_setting_sync_clode) as? SettingSyncCloudLayout
        this.audioRecordLayout = findViewById<View>(R.id.id_setting_audiorecord) as? SettingAudioRecordLayout
        this.myAccountLayout = findViewById<View>(R.id.id_setting_myaccount) as? SettingMyAccountLayout
        this.feedbackLayout = findViewById<View>(R.id.id_setting_feedback) as? SettingFeedbackLayout
        this.debugLayout = findViewById<View>(R.id.id_setting_debug) as? SettingDebugLayout
        // The feedback action opens SupportLinks with this view's context.
        this.feedbackLayout?.setActionListener(object : FeedbackActionListener {
            override fun onFeedbackClicked() {
                SupportLinks.openFeedback(this@SettingLayout.context)
            }
        })
        myAccountLayout?.setActionListener(object : SettingMyAccountLayout.ActionListener {
            override fun onDeleteAccountClicked() {
                // Deletion flow: the container is looked up by layout resource. If the controller
                // is null, or the result is not a SettingSconnAccountDetailContainer, the method
                // returns before anything is shown. initLayout runs before any wiring.
                val container = slideActionController?.findViewGroup(
                    R.layout.filem_setting_sconnaccount_delete_causion_container
                ) as? SettingSconnAccountDetailContainer ?: return
                container.initLayout()
                val innerSlideLayout = slideActionController?.innerSlideupLayout
                // The container gets back-press interception, its content action and the dimming
                // listener only when the inner slide-up layout exists. showContent below runs
                // either way.
                if (innerSlideLayout != null) {
                    innerSlideLayout.setContentContainerBackgroundResource(R.color.colorTransparent)
                    innerSlideLayout.setOnInterceptBackPressListener(container)
                    container.setSlideActionController(innerSlideLayout)
                    container.setContentActionListener(
                        DeleteAccountContentAction(this@SettingLayout, innerSlideLayout)
                    )
                    innerSlideLayout.setSlideUpUIStatusListener(DeleteAccountStatusListener(this@SettingLayout))
                }
                slideActionController?.showContent(container, false, false)
            }

            // Same steps as the deletion flow, with a different layout resource and the
            // change-password action and status listener.
            override fun onChangePasswordClicked() {
                val container = slideActionController?.findViewGroup(
                    R.layout.filem_setting_sconnaccount_change_password_container
                ) as? SettingSconnAccountDetailContainer ?: return
                container.initLayout()
                val innerSlideLayout = slideActionController?.innerSlideupLayout
                if (innerSlideLayout != null) {
                    innerSlideLayout.setContentContainerBackgroundResource(R.color.colorTransparent)
                    innerSlideLayout.setOnInterceptBackPressListener(container)
                    container.setSlideActionController(innerSlideLayout)
                    container.setContentActionListener(
                        ChangePasswordContentAction(this@SettingLayout, innerSlideLayout)
                    )
                    innerSlideLayout.setSlideUpUIStatusListener(ChangePasswordStatusListener(this@SettingLayout))
                }
                slideActionController?.showContent(container, false, false)
            }

            override fun onSignOutClicked() {
                // Sign-out goes straight to the host, with no confirmation container.
                accountActionListener?.onSignOutRequested()
            }
        })
        syncCloudLayout?.setActionListener(object : SettingSyncCloudLayout.SyncActionListener {
            override fun onServiceChangeRequested(
                onWantChange: SettingSyncCloudLayout.AutoSyncRefreshAction,
                onCancel: SettingSyncCloudLayout.EmptyUnitAction
            ) {
                // cloudStorageActionListener is read at the moment of each request. While it is
                // null, the request is dropped and none of the callbacks passed in ever runs.
                cloudStorageActionListener?.requestServiceChange(onWantChange, onCancel)
            }

            override fun onConnectCloudService(
                cloudServiceListener: SettingSyncCloudLayout.CloudActions.CloudConnectionCallback
            ) {
                cloudStorageActionListener?.connectCloudService(cloudServiceListener)
            }

            override fun onRefreshCloudAccount(
                completion: SettingSyncCloudLayout.CloudActions.RefreshCloudAccountAction,
                failed: SettingSyncCloudLayout.CloudActions.RefreshCloudAccountErrorAction
            ) {
                // The completion and failure callbacks are wrapped in SyncCloudFirstAction and
                // SyncCloudSecondAction before they are forwarded.
                cloudStorageActionListener?.refreshCloudAccount(
                    SyncCloudFirstAction(completion),
                    SyncCloudSecondAction(failed)
                )
            }
        })

        generalLayout?.setActionListener(GeneralSettingActionListener())
        backupLayout?.setActionListener(object : SettingBackupLayout.ActionListener {
            override fun onResetClicked() {
                backupActionListener?.reset()
            }

            override fun onBackupClicked() {
                // Each backup click creates a new SettingBackupResultListener bound to this
                // layout. The request is lost if backupActionListener is still null.
                backupActionListener?.addAction(SettingBackupResultListener(this@SettingLayout))
            }
        })

        // Required buttons are fetched with !!, so a layout missing one of these ids throws during
        // inflation. The digital-content, store and purchase buttons use null-safe calls and may
        // be absent.
        findViewById<Button>(R.id.id_close_btn)!!.apply {
            setOnClickListener(SettingClickListener(this@SettingLayout, 0))
        }
        this.btnAbout = findViewById<Button>(R.id.id_about_btn)!!
        // The integer beside this layout tells apart the buttons that share one listener class.
        // For AboutFeedbackClickListener: digital content 0, about 1, feedback 2, store 3. For
        // AccountBackupLabClickListener: my account 0, purchase 1, backup 2, lab 3.
        this.btnAbout.setOnClickListener(AboutFeedbackClickListener(this, 1))
        this.btnGeneral = findViewById<Button>(R.id.id_general_btn)!!
        this.btnGeneral.setOnClickListener(GeneralAudioClickListener(this, 1))
        this.btnViewer = findViewById<Button>(R.id.id_viewer_option_btn)!!
        this.btnViewer.setOnClickListener(SettingClickListener(this, 2))
        this.btnBackup = findViewById<Button>(R.id.id_backup_btn)!!
        // Sync-cloud, debug and store buttons start hidden.
        this.btnBackup.visibility = View.VISIBLE
        this.btnBackup.setOnClickListener(AccountBackupLabClickListener(this, 2))
        this.btnFeedback = findViewById<Button>(R.id.id_feedback_btn)!!
        this.btnFeedback.setOnClickListener(AboutFeedbackClickListener(this, 2))
        this.btnAudioRecording = findViewById<Button>(R.id.id_audiorecording_btn)!!
        this.btnAudioRecording.setOnClickListener(GeneralAudioClickListener(this, 2))
        this.btnSyncCloud = findViewById<Button>(R.id.id_sync_cloud_btn)!!
        this.btnSyncCloud.visibility = View.GONE
        this.goToPremiumLayout?.visibility = View.GONE
        this.btnSyncCloud.visibility = View.GONE
        this.goToPremiumLayout?.visibility = View.GONE
        this.btnLab = findViewById<Button>(R.id.id_lab_btn)!!
        this.btnLab.setOnClickListener(AccountBackupLabClickListener(this, 3))
        this.storeButton = findViewById<Button>(R.id.id_store_btn)
        this.storeButton?.setOnClickListener(AboutFeedbackClickListener(this, 3))
        this.storeButton?.visibility =
            View.GONE
        this.btnMyAccount = findViewById<Button>(R.id.id_my_account)!!
        this.btnMyAccount.setOnClickListener(AccountBackupLabClickListener(this, 0))
        findViewById<Button>(R.id.id_digital_content_btn)?.setOnClickListener(AboutFeedbackClickListener(this, 0))
        this.btnDebug = findViewById<Button>(R.id.id_debug_btn)!!
        this.btnDebug.visibility = View.GONE
        this.btnDebug.setOnClickListener(GeneralAudioClickListener(this, 0))
        this.purchaseLayout = findViewById<FrameLayout>(R.id.id_purchase_layout)
        this.goToPremiumLayout = findViewById<View>(R.id.id_setting_goto_premium) as? LinearLayout
        (findViewById<View>(R.id.id_setting_goto_premium_btn) as? ImageView)?.setOnClickListener(
            SettingClickListener(
                this,
                1
            )
        )
        // Sets the default selection. When every checked panel exists and the layout is not
        // compact, My Account starts selected and bold, with its panel shown instead of about.
        // Otherwise the XML visibility and selection remain.
        if (!isIncomplete()) {
            this.btnMyAccount.isSelected = true
            this.btnMyAccount.setTypeface(null, Typeface.BOLD)
            this.aboutLayout?.visibility = View.GONE
            this.myAccountLayout?.visibility = View.VISIBLE
        }

        this.dimmedBackground = findViewById<View?>(R.id.id_dimmed_bg)
        // Loaded here, before the hidePurchasePlannerTexts call at the end of inflation reads
        // SharedListHolder.items.
        SharedListHolder.load()
        val imagebutton = findViewById<View?>(R.id.id_purchase_btn) as? ImageButton?
        if (imagebutton != null) {
            imagebutton.setOnClickListener(AccountBackupLabClickListener(this, 1))
        }

        hidePurchasePlannerTexts()
    }

    /**
     * Clears the selected state and bold typeface from all ten lateinit buttons, then marks only
     * btn. storeButton is not in that list. This changes styling only: panel visibility is left
     * alone. It throws UninitializedPropertyAccessException if called before onFinishInflate.
     */
    fun selectButton(btn: Button) {
        this.btnAbout.isSelected = false
        this.btnGeneral.isSelected = false
        this.btnViewer.isSelected = false
        this.btnBackup.isSelected = false
        this.btnFeedback.isSelected = false
        this.btnSyncCloud.isSelected = false
        this.btnLab.isSelected = false
        this.btnMyAccount.isSelected = false
        this.btnDebug.isSelected = false
        this.btnAudioRecording.isSelected = false
        this.btnAbout.setTypeface(null, Typeface.NORMAL)
        this.btnGeneral.setTypeface(null, Typeface.NORMAL)
        this.btnViewer.setTypeface(null, Typeface.NORMAL)
        this.btnBackup.setTypeface(null, Typeface.NORMAL)
        this.btnFeedback.setTypeface(null, Typeface.NORMAL)
        this.btnSyncCloud.setTypeface(null, Typeface.NORMAL)
        this.btnLab.setTypeface(null, Typeface.NORMAL)
        this.btnMyAccount.setTypeface(null, Typeface.NORMAL)
        this.btnDebug.setTypeface(null, Typeface.NORMAL)
        this.btnAudioRecording.setTypeface(null, Typeface.NORMAL)
        btn.setTypeface(null, Typeface.BOLD)
        btn.isSelected = true
    }

    /**
     * Shows the compact container for one category. The listeners are copied at call time, so a
     * listener set afterwards reaches the container only on the next call. Nothing happens if the
     * container is not found. Without an inner slide-up layout, the container is configured but
     * never shown.
     */
    fun showCategoryDetail(detailCategory: SettingCategory) {
        val settingCompactContainer =
            slideActionController?.findViewGroup(R.layout.filem_setting_details_compact_container)
                    as? SettingCompactContainer

        if (settingCompactContainer != null) {
            settingCompactContainer.setCategory(detailCategory)
            settingCompactContainer.setAccountActionListener(accountActionListener)
            settingCompactContainer.setBackupActionListener(backupActionListener)
            settingCompactContainer.setCloudStorageActionListener(cloudStorageActionListener)

            val slideUpContainer = slideActionController?.innerSlideupLayout
            if (slideUpContainer != null) {
                settingCompactContainer.setSlideActionController(slideUpContainer)
                settingCompactContainer.setModalPopupContainer(modalPopupContainer)

                // While this container slides, onDimmed fades the background in over 300 ms.
                // onSlideStart fades it out and hides the purchase views again.
                slideUpContainer.setSlideUpUIStatusListener(object : SlideStatusListener {
                    override fun onShown() {}

                    override fun onHidden() {}

                    override fun onDimmed() {
                        fadeInDimmedBackground(
                            R.color.color_dimmed_layout_bg,
                            300L
                        )
                    }

                    override fun onSlideEnd() {}

                    override fun onSlideStart() {
                        fadeOutDimmedBackground(this@SettingLayout)
                        hidePurchasePlannerTexts()
                    }

                })
                slideActionController?.showContent(settingCompactContainer, false, true)
            }
        }
    }

    /**
     * Alpha is reset to 0 before the view becomes visible, so the colour does not appear at full
     * opacity first. Example: (color_dimmed_layout_bg, 300L) animates alpha from 0 to 1 over 0.3
     * s. Every step is skipped when dimmedBackground is null.
     */
    fun fadeInDimmedBackground(colorResId: Int, duration: Long) {
        // Each call restarts from alpha 0, even if a fade-in is already partly done.
        dimmedBackground?.alpha = 0f
        dimmedBackground?.setBackgroundResource(colorResId)
        dimmedBackground?.visibility = View.VISIBLE

        dimmedBackground?.animate()
            ?.alpha(1f)
            ?.setDuration(duration)
            ?.let { ActivityUtils.withAccelerateInterpolator(it) }
            ?.start()
    }

    // Purchase-related views are always hidden.
    fun hidePurchasePlannerTexts() {
        // Views are looked up on every call, so a layout without them simply skips them. This runs
        // at the end of inflation and again at each inner slide start.
        val tv1 =
            findViewById<View?>(R.id.id_purchase_planner_text) as? TextView?
        val tv2 = findViewById<View>(R.id.id_purchase_planner_text2) as? TextView?
        val purchaseItems = SharedListHolder.items
        tv1?.visibility = View.GONE
        this.purchaseLayout?.visibility = View.GONE
        tv2?.visibility = View.GONE
    }

    fun setAccountActionListener(listener: AccountActionListener?) {
        accountActionListener = listener
    }

    fun setCloudStorageActionListener(listener: CloudStorageActionListener?) {
        cloudStorageActionListener = listener
    }

    fun setElveTiaActionListener(listener: ModalActionListener?) {
        elveTiaActionListener = listener
    }

    fun setFragmenetButtonListener(listener: FragmentButtonListener) {
        fragmentButtonListener = listener
    }

    /**
     * The reference is forwarded to the account panel at once. The compact container receives it
     * only when showCategoryDetail runs.
     */
    fun setModalPopupContainer(modalPopupContainer: WeakReference<ModalPopupContainerLayout>?) {
        this.modalPopupContainer = modalPopupContainer
        myAccountLayout?.setModalPopupContainer(modalPopupContainer)
    }

    fun setSettingBackupActionListener(listener: SettingSyncCallback?) {
        backupActionListener = listener
    }

    fun setSlideActionController(controller: SlideUpContentController?) {
        slideActionController = controller
    }

    companion object {

        const val INITIAL_STATE: Int = 0

        @JvmStatic
        fun fadeOutDimmedBackground(layout: SettingLayout) {
            layout.dimmedBackground?.animate()?.alpha(0f)?.setDuration(250L)?.withEndAction(
                UiTaskRunnable(
                    5,
                    layout
                )
            )?.let { ActivityUtils.withAccelerateInterpolator(it) }?.start()
        }
    }

    /**
     * Installed on the general panel by onFinishInflate. All three callbacks have empty bodies, so
     * option changes and resets there cause nothing in this layout.
     */
    private class GeneralSettingActionListener : SettingGeneralLayout.ActionListener {
        override fun onOptionChanged() {
        }

        override fun onOptionChanged(handler: () -> Unit) {
        }

        override fun onOptionReset() {
        }
    }

    /**
     * Cancel only hides the inner slide-up. Confirm notifies the host before hiding, so the host
     * is told even if hiding triggers further callbacks.
     */
    private inner class DeleteAccountContentAction(
        val flSettingLayout: SettingLayout,
        val innerSlideLayout: SlideUpContainerLayout
    ) : SettingSconnAccountDetailContainer.ContentAction {
        override fun onCancel() {
            this.innerSlideLayout.hide(false)
        }

        override fun onConfirm() {
            flSettingLayout.accountActionListener?.onDeleteAccountRequested()
            this.innerSlideLayout.hide(false)
        }
    }

    /**
     * Ties the deletion container's slide events to the dimmed background: 300 ms fade-in on dim,
     * 250 ms fade-out on slide start, with the purchase views hidden again. The other events are
     * ignored.
     */
    private inner class DeleteAccountStatusListener(private val flSettingLayout: SettingLayout) :
        SlideStatusListener {

        override fun onDimmed() {
            flSettingLayout.fadeInDimmedBackground(R.color.color_dimmed_layout_bg, 300L)
        }

        override fun onHidden() {

        }

        override fun onShown() {

        }

        override fun onSlideEnd() {

        }

        override fun onSlideStart() {
            SettingLayout.fadeOutDimmedBackground(flSettingLayout)
            flSettingLayout.hidePurchasePlannerTexts()
        }
    }

    /**
     * Cancel and confirm follow the deletion pattern, with confirm calling
     * onChangePasswordRequested. It also carries the password change itself through
     * onChangePassword.
     */
    private inner class ChangePasswordContentAction(
        val flSettingLayout: SettingLayout,
        val innerSlideLayout: SlideUpContainerLayout
    ) : SettingSconnAccountDetailContainer.ContentAction {
        override fun onCancel() {
            this.innerSlideLayout.hide(false)
        }

        override fun onConfirm() {
            flSettingLayout.accountActionListener?.onChangePasswordRequested()
            this.innerSlideLayout.hide(false)
        }

        // The typed passwords go to this panel's change; the host hears of it once it is done.
        override fun onChangePassword(currentPw: String, newPw: String, onSuccess: () -> Unit, onError: (String, Int) -> Unit) {
            // launch returns at once and the work starts on an IO-dispatcher thread, in a scope
            // created for this call alone. onSuccess and onError run on whatever thread
            // changePassword invokes them from.
            CoroutineScope(Dispatchers.IO).launch { flSettingLayout.changePassword(currentPw, newPw, onSuccess, onError) }
        }
    }

    /**
     * Same dimming behaviour as the deletion status listener: fade in on dim, fade out and re-hide
     * purchase views on slide start.
     */
    private inner class ChangePasswordStatusListener(private val flSettingLayout: SettingLayout) :
        SlideStatusListener {

        override fun onShown() {

        }

        override fun onHidden() {

        }

        override fun onDimmed() {
            flSettingLayout.fadeInDimmedBackground(R.color.color_dimmed_layout_bg, 300L)
        }

        override fun onSlideEnd() {

        }

        override fun onSlideStart() {
            SettingLayout.fadeOutDimmedBackground(flSettingLayout)
            flSettingLayout.hidePurchasePlannerTexts()
        }
    }
}
