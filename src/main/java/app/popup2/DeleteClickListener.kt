/*
 * Handles a click for one of many popup and slide-up layouts, picking the work by the integer
 * action given at construction. Each branch casts target to the layout class that action expects,
 * so a code paired with the wrong layout throws ClassCastException when clicked. Most branches
 * pass the click on to a listener held by the layout, then dismiss its modal or dim its slide-up
 * controller. A few branches first write app-wide settings, so the listener runs after the new
 * value is stored. Any code not listed falls to the last branch, which treats the target as the
 * cloud sync disconnect popup.
 */
package app.popup2

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.u_2
import androidx.appcompat.widget.UiStepRunnable
import app.document.core.DocumentManager
import app.filemanager.option.AnnotationScope
import app.filemanager.option.PrivacyLevel
import app.listener.SettingSyncCloudResetRunnable
import app.pdf.settings.AppConfig
import app.pdf.settings.AppSettings
import app.pdf.settings.SyncSettings
import app.settings.ConfigManager
import app.share.LayoutRunnable
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.BallonContentLayout
import com.belvirix.flexcilnote.ui.modalpopup.CheckedConfirmPopupContentsLayout
import com.belvirix.flexcilnote.ui.modalpopup.DDaySettingPopupContentsLayout
import com.belvirix.flexcilnote.ui.modalpopup.DatePickerConfirmPopupContentsLayout
import com.belvirix.flexcilnote.ui.modalpopup.EditAccountNameLayout
import com.belvirix.flexcilnote.ui.modalpopup.SconnInducePopupLayout
import com.belvirix.flexcilnote.ui.modalpopup.audiorecording.AudioNameEditLayout
import com.belvirix.flexcilnote.ui.modalpopup.bookmark.BookmarkEditLayout
import com.belvirix.flexcilnote.ui.modalpopup.outline.OutlineEditLayout
import com.belvirix.flexcilnote.ui.modalpopup.pagemove.PageMovingLayout
import com.belvirix.flexcilnote.ui.modalpopup.sync.FirstSyncDecisionLayout
import com.belvirix.flexcilnote.ui.modalpopup.sync.FirstUploadDecisionLayout
import com.belvirix.flexcilnote.ui.modalpopup.sync.SyncConfirmPopupWithOverwriteCaustionIconLayout
import com.belvirix.flexcilnote.ui.slideup.FileItemSelectorLayout
import com.belvirix.flexcilnote.ui.slideup.FolderEditLayout
import com.belvirix.flexcilnote.ui.slideup.FolderExportPopupLayout
import com.belvirix.flexcilnote.ui.slideup.MaskingFilterBallonLayout
import com.belvirix.flexcilnote.ui.slideup.MoveFileItemLayout
import com.belvirix.flexcilnote.ui.slideup.NoteEditOptionLayout
import com.belvirix.flexcilnote.ui.slideup.PDFExportOptionLayout
import com.belvirix.flexcilnote.ui.slideup.ReviewNegativeLayout
import com.belvirix.flexcilnote.ui.slideup.SearchDocumentLayout
import com.belvirix.flexcilnote.ui.slideup.SearchFilterBallonLayout
import com.belvirix.flexcilnote.ui.slideup.SettingBackupLayout
import com.belvirix.flexcilnote.ui.slideup.SettingFeedbackLayout
import com.belvirix.flexcilnote.ui.slideup.SettingLabLayout
import com.belvirix.flexcilnote.ui.slideup.SettingSconnAccountDeleteCaustionLayout
import com.belvirix.flexcilnote.ui.slideup.SettingSconnAccountDetailLayout
import com.belvirix.flexcilnote.ui.slideup.SettingSyncCloudLayout
import com.belvirix.flexcilnote.ui.slideup.SlideUpContentContainer
import com.belvirix.flexcilnote.ui.slideup.sconnchangepw.SettingSconnAccountChangePasswordLayout
import com.belvirix.flexcilnote.ui.sync.CloudSyncDisconnectConfirmPopupLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.mainui.PermissionUtils
import syncconflict.ConflictChoice

/**
 * Both fields are fixed when the listener is built; the caller must pair each action code with a
 * target of the matching layout class.
 */
class DeleteClickListener(
    val target: ViewGroup,
    val action: Int
) : View.OnClickListener{
    override fun onClick(v: View?) {
        // Only action chooses the branch; the clicked view v is never read, so the same listener
        // works whichever button it is attached to.
        when (action) {
            0 -> {
                val layout: CheckedConfirmPopupContentsLayout = target as CheckedConfirmPopupContentsLayout
                // The new selected state is the inverse of the current one, with a missing button
                // counted as unselected, so the first click selects it.
                val bool = !(layout?.checkButton?.isSelected ?: false)
                layout?.checkButton?.isSelected = bool
                // The confirm button is enabled exactly when the check button is selected, so
                // confirming needs the box ticked first.
                layout?.confirmButton?.isEnabled = bool
            }
            1 -> {
                val layout: DDaySettingPopupContentsLayout = target as DDaySettingPopupContentsLayout
                layout?.modalController?.dismiss()
                // The popup is dismissed first, then the soft keyboard is hidden through the
                // layout's window token; the !! throws if context is null.
                val systemService = layout?.context!!.getSystemService(Context.INPUT_METHOD_SERVICE)
                val inputMethodManager = systemService as InputMethodManager
                val windowToken = layout?.windowToken
                inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
            }
            2 -> {
                val layout: DatePickerConfirmPopupContentsLayout = target as DatePickerConfirmPopupContentsLayout
                layout?.modalController?.dismiss()
            }
            3 -> {
                val layout: EditAccountNameLayout = target as EditAccountNameLayout
                // The entered name goes to the listener before the popup is dismissed.
                layout?.actionListener?.onAccountNameConfirmed(layout?.accountNameEditText?.text.toString())
                layout?.modalController?.dismiss()
            }
            4 -> {
                val layout: SconnInducePopupLayout = target as SconnInducePopupLayout
                layout?.modalController?.dismiss()
            }
            5 -> {
                val layout: AudioNameEditLayout = target as AudioNameEditLayout
                val text = layout?.nameEdit?.text.toString()
                // The name is only passed to the listener's isValidName; this branch neither
                // dismisses the popup nor hides the keyboard.
                layout?.popupListener?.isValidName(text)
            }
            6 -> {
                val layout: BookmarkEditLayout = target as BookmarkEditLayout
                layout?.modalController?.dismiss()
                // Dismisses first, then calls the listener's reset.
                layout?.popupListener?.reset()
            }
            7 -> {
                val layout: OutlineEditLayout = target as OutlineEditLayout
                layout?.modalController?.dismiss()
                // The listener's onShow runs after dismiss has been called on the modal.
                layout?.popupListener?.onShow()
            }
            8 -> {
                val layout: PageMovingLayout = target as PageMovingLayout
                // The listener hears that the page move closed before the layout hides its
                // keyboard.
                layout?.actionListener?.onClosed()
                layout?.hideKeyboard()
            }
            9 -> {
                val layout: FirstSyncDecisionLayout = target as FirstSyncDecisionLayout
                // Always reports the fixed choice HIGHPRIORTY_UPLOAD, then closes the popup.
                layout?.actionListener?.onDecision(ConflictChoice.HIGHPRIORTY_UPLOAD)
                layout?.modalController?.dismiss()
            }
            10 -> {
                val layout: FirstUploadDecisionLayout = target as FirstUploadDecisionLayout
                // allowBackPress acts as a once-only guard: the first click sets it true, so any
                // later click finds it true and does nothing.
                if (!layout.allowBackPress) {
                    layout?.allowBackPress = true
                    // Posts a step to run on this layout 350 ms after the click; it is queued
                    // before dismiss is called.
                    layout?.postDelayed(UiStepRunnable(24, layout), 350)
                    layout?.modalController?.dismiss()
                }
            }
            11 -> {
                val layout: SyncConfirmPopupWithOverwriteCaustionIconLayout = target as SyncConfirmPopupWithOverwriteCaustionIconLayout
                // The listener's onStart runs before the popup is dismissed.
                layout?.listener?.onStart()
                layout?.modalController?.dismiss()
            }
            12 -> {
                val layout: FileItemSelectorLayout = target as FileItemSelectorLayout
                // Dims the slide-up through its controller, then reports cancellation to the
                // listener.
                layout?.slideActionController?.setDimmed(true)
                layout?.actionListener?.onCancel()
            }
            13 -> {
                val layout: FolderExportPopupLayout = target as FolderExportPopupLayout
                // The listener's onClear runs first and dimming follows, the reverse of the order
                // in action 12.
                layout?.folderExportListener?.onClear()
                layout?.slideActionController?.setDimmed(true)
            }
            14 -> {
                val layout: MaskingFilterBallonLayout = target as MaskingFilterBallonLayout
                // The privacy level HIGH is stored before the balloon closes, so onClose runs
                // after the new value is saved.
                ConfigManager.toolSettings.setPrivacyLevel(PrivacyLevel.HIGH)
                (layout.parent as? BallonContentLayout)?.dispatchDismiss(null)
                layout.maskingFilterListener?.onClose()
            }
            15 -> {
                val layout: MoveFileItemLayout = target as MoveFileItemLayout
                // When u_2.g holds and the folder count has reached maxFolderCount, the source
                // callback runs instead of opening the editor; for example, with a maximum of 10
                // and 10 folders, no editor opens.
                if (u_2.g && DocumentManager.countAllFolders() >= DocumentManager.maxFolderCount) {
                    layout.srcInfo?.callback?.onSearchStart()
                } else {
                    // The editor is found by its layout resource; if the result is not a
                    // FolderEditLayout, nothing is shown.
                    val view: ViewGroup? = layout.slideActionController?.findViewGroup(R.layout.filem_edit_folder_layout)
                    if (view is FolderEditLayout) {
                        // The editor gets a callback that wraps this layout, then the controller
                        // shows it with the flags true and false.
                        view.setActionListener(MoveFileItemLayout.FolderEditCallback(layout))
                        layout.slideActionController?.showContent(view, true, false)
                    }
                }
            }
            16 -> {
                val layout: NoteEditOptionLayout = target as NoteEditOptionLayout
                layout?.modalController?.dismiss()
                // Dismisses the modal first, then applies through the listener.
                layout?.actionListener?.onApply()
            }
            17 -> {
                (target as PDFExportOptionLayout).run {
                    // Export options are saved before the slide-up is dismissed, and a follow-up
                    // task runs on this layout 250 ms later.
                    AppSettings.extraSettings.saveExportOptions()
                    slideActionController?.dismiss()
                    postDelayed(LayoutRunnable(this, 1), 250)
                }
            }
            18 -> {
                (target as ReviewNegativeLayout).run {
                    slideActionController?.setDimmed(true)
                }
            }
            19 -> {
                val layout: SearchDocumentLayout = target as SearchDocumentLayout
                // The current path is reset to an empty string before refreshSearch runs, so the
                // refresh reads the reset value.
                AppConfig.currentPath = ""
                layout.refreshSearch()
            }
            20 -> {
                (target as SearchFilterBallonLayout).run {
                    // The scope is written only when it differs from PDFS; either way the balloon
                    // is then dismissed and the filter applied.
                    if (AppConfig.currentScope != AnnotationScope.PDFS) {
                        AppConfig.currentScope = AnnotationScope.PDFS
                    }
                    (parent as? BallonContentLayout)?.dispatchDismiss(null)
                    searchFilterListener?.applySearchFilter()
                }
            }
            21 -> {
                (target as SettingBackupLayout).run {
                    // Only forwards the restore request; nothing is dismissed here.
                    actionListener?.onRestore()
                }
            }
            22 -> {
                (target as SettingFeedbackLayout).run {
                    actionListener?.onSendFeedback()
                }
            }
            23 -> {
                (target as SettingLabLayout).run {
                    // Delegates to the companion helper, passing this layout.
                    SettingLabLayout.selectPenTypeNone(this)
                }
            }
            24 -> {
                (target as SettingSconnAccountDeleteCaustionLayout).run {
                    // Forwards the confirmed deletion to the listener without closing anything.
                    actionListener?.onDeleteConfirmed()
                }
            }
            25 -> {
                (target as SettingSconnAccountDetailLayout).run {
                    slideActionController?.setDimmed(true)
                }
            }
            26 -> {
                (target as SettingSyncCloudLayout).run {
                    // The reset runnable is built up front so it can either run at once or be
                    // handed to the connect request as a deferred action.
                    val controller = SettingSyncCloudResetRunnable(this, 0)
                    // There are three outcomes: without permission, a connect-failed task is
                    // launched; with permission but Wi-Fi-only auto sync and no Wi-Fi, a
                    // connection is requested; otherwise the reset runs immediately.
                    if (PermissionUtils.isGranted(context)) {
                        // Example: with the behaviour set to ONLY_WIFI and no Wi-Fi connection,
                        // onConnectRequested is called; the same setting while on Wi-Fi runs the
                        // controller directly.
                        if (AppSettings.syncSettings.autoSyncBehavior == SyncSettings.AutoSyncBehavior.ONLY_WIFI.value && !PermissionUtils.isWifiConnected(context)) {
                            actionListener?.onConnectRequested(
                                SettingSyncCloudLayout.AutoSyncRefreshAction(this, controller),
                                SettingSyncCloudLayout.EmptyUnitAction
                            )
                        } else {
                            controller.run()
                        }
                    } else {
                        // A new CoroutineScope on Dispatchers.Main is created for each such click,
                        // and the task receives this layout and null.
                        CoroutineScope(Dispatchers.Main).launch(block = SettingSyncCloudLayout.ShowConnectFailedTask(this, null))
                    }
                }
            }
            27 -> {
                val container: SlideUpContentContainer = target as SlideUpContentContainer
                // Cancels through the container's listener.
                container?.listener?.onCancel()
            }
            28 -> {
                val passwordLayout: SettingSconnAccountChangePasswordLayout = target as SettingSconnAccountChangePasswordLayout
                // Reports a back click to the password listener.
                passwordLayout?.changePasswordListener?.onBackClicked()
            }
            else -> {
                (target as CloudSyncDisconnectConfirmPopupLayout).run {
                    // This branch takes every action code not matched above, so it must only be
                    // reached with a disconnect popup as target; the data reset is requested
                    // before the modal closes.
                    listener?.onResetData()
                    modalController?.dismiss()
                }
            }
        }
    }
}
