/*
 * Turns one View.OnClickListener class into many different click actions, with the integer `kind`
 * choosing the branch and `target` being the object that branch works on. Each branch first casts
 * `target` to the type it expects, then calls that object's listener, closes its modal or slide-up
 * controller, or both. Safe calls mean a missing listener or controller is skipped without error.
 * The caller that builds the dispatcher must pair each kind with the right target type, because a
 * mismatch throws ClassCastException on click, not on construction. Any kind outside 0 to 28 falls
 * through to the outline-editor branch.
 */
package app.ui.callbacks

import android.util.ArraySet
import android.view.View
import androidx.appcompat.widget.UiStepRunnable
import app.writing.bookmark.NonEmptyNameValidator
import syncconflict.ConflictChoice
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.BallonContentLayout
import com.belvirix.flexcilnote.ui.ballonpopup.viewsettings.PentoolbarManagementLayout
import com.belvirix.flexcilnote.ui.keyboard.EditTextKeyboardCustomMenuLayout
import com.belvirix.flexcilnote.ui.modalpopup.CheckedConfirmPopupContentsLayout
import com.belvirix.flexcilnote.ui.modalpopup.ConfirmPopupContentsLayout
import com.belvirix.flexcilnote.ui.modalpopup.DDaySettingPopupContentsLayout
import com.belvirix.flexcilnote.ui.modalpopup.SconnInducePopupLayout
import com.belvirix.flexcilnote.ui.modalpopup.audiorecording.AudioNameEditLayout
import com.belvirix.flexcilnote.ui.modalpopup.sync.ConflictSyncDataDecisionLayout
import com.belvirix.flexcilnote.ui.modalpopup.sync.FirstSyncDecisionLayout
import com.belvirix.flexcilnote.ui.modalpopup.sync.FirstUploadDecisionLayout
import com.belvirix.flexcilnote.ui.modalpopup.template.NoticeDeleteTemplatePopupLayout
import com.belvirix.flexcilnote.ui.slideup.FileItemSelectorLayout
import com.belvirix.flexcilnote.ui.slideup.FolderExportPopupLayout
import com.belvirix.flexcilnote.ui.slideup.MaskingFilterBallonLayout
import com.belvirix.flexcilnote.ui.slideup.NoteEditTemplatePageOptionLayout
import com.belvirix.flexcilnote.ui.slideup.PDFExportOptionLayout
import com.belvirix.flexcilnote.ui.slideup.ReviewLayout
import com.belvirix.flexcilnote.ui.slideup.ReviewPositiveLayout
import com.belvirix.flexcilnote.ui.slideup.SearchDocumentLayout
import com.belvirix.flexcilnote.ui.slideup.SearchFilterBallonLayout
import com.belvirix.flexcilnote.ui.slideup.SettingBackupLayout
import com.belvirix.flexcilnote.ui.slideup.SettingSconnAccountDeleteCaustionLayout
import com.belvirix.flexcilnote.ui.slideup.SettingSconnAccountDetailLayout
import com.belvirix.flexcilnote.ui.slideup.SlideUpContentContainer
import com.belvirix.flexcilnote.ui.slideup.sconnchangepw.SettingSconnAccountChangePasswordLayout
import com.belvirix.flexcilnote.ui.sync.CloudSyncDisconnectConfirmPopupLayout
import com.belvirix.flexcilnote.ui.trial.StandardColorTrialLayout
import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationSidemenuFragment
import com.belvirix.flexcilnote.writingView.belradex.bookmark.SideBookmarkFragment
import com.belvirix.flexcilnote.writingView.belradex.outline.SideOutlineFragment
import app.filemanager.option.AnnotationScope
import app.filemanager.option.AnnotationTool
import app.filemanager.option.ExportType
import app.filemanager.option.PrivacyLevel
import app.pdf.settings.AppConfig
import app.pdf.settings.AppSettings
import app.settings.ConfigManager

/**
 * Both fields are fixed when the dispatcher is created and are only read on each click, so one
 * instance can serve repeated clicks.
 */
public class ClickDispatcher(@JvmField val kind: Int, @JvmField val target: Any) : View.OnClickListener {
    /**
     * Only branch 18 reads `view`, so a null view matters nowhere else.
     */
    public override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                val pentoolbarLayout = target as PentoolbarManagementLayout
                pentoolbarLayout.listener?.onEditRequested()
            } 1 -> {
                val editkeyboardLayout = target as EditTextKeyboardCustomMenuLayout
                editkeyboardLayout.listener?.onDone()
            } 2 -> {
                val checkedconfirmLayout = target as CheckedConfirmPopupContentsLayout
                // The listener is told the popup is complete before its modal controller dismisses
                // it; branch 3 uses the same order.
                checkedconfirmLayout.listener?.onComplete()
                checkedconfirmLayout.modalController?.dismissCurrent()
            } 3 -> {
                val confirmLayout = target as ConfirmPopupContentsLayout
                confirmLayout.listener?.onComplete()
                confirmLayout.modalController?.dismissCurrent()
            } 4 -> {
                val dDayLayout = target as DDaySettingPopupContentsLayout
                dDayLayout.listener?.onClose()
            } 5 -> {
                val sconnInduce = target as SconnInducePopupLayout
                sconnInduce.modalController?.dismissCurrent()
            } 6 -> {
                val audioLayout = target as AudioNameEditLayout
                // This branch dismisses first and then reports the cancel, the reverse of the
                // order in branches 2 and 3.
                audioLayout.modalController?.dismiss()
                audioLayout.popupListener?.onCancel()
            } 7 -> {
                val conflictSync = target as ConflictSyncDataDecisionLayout
                conflictSync.modalController?.dismiss()
            } 8 -> {
                val firstSync = target as FirstSyncDecisionLayout
                // The first-sync choice is always reported as HIGHPRIORTY_DOWNLOAD, and the popup
                // is closed afterwards.
                firstSync.actionListener?.onDecision(ConflictChoice.HIGHPRIORTY_DOWNLOAD)
                firstSync.modalController?.dismiss()
            } 9 -> {
                val firstUpload = target as FirstUploadDecisionLayout
                firstUpload.modalController?.dismiss()
            } 10 -> {
                val noticeDelete = target as NoticeDeleteTemplatePopupLayout
                noticeDelete.modalController?.dismiss()
            } 11 -> {
                val fileItem = target as FileItemSelectorLayout
                // Null keys are dropped into a fresh ArraySet, so a selection of {"a", null}
                // becomes {"a"}; if the adapter or its key set is null, `selected` is null.
                val selected = fileItem.adapter?.selectedKeys?.filterNotNullTo(ArraySet<String>())
                val selectionListener = fileItem.selectionListener
                // With no selection listener, the check is skipped and the else branch runs, so
                // the slide still hides.
                if (selectionListener != null && !selectionListener.validateSelection(selected)) {
                    // The selection was rejected: ask the user before going on
                    val info = fileItem.selectionListener?.confirmInfo()
                    val titleRes = info?.titleRes
                    val messageRes = info?.messageRes
                    // The confirm popup appears only when the info, its title and its message are
                    // all present; otherwise the click does nothing and the slide stays open.
                    if (info != null && titleRes != null && messageRes != null) {
                        // A missing OK label falls back to R.string.ok.
                        val okRes = info.okButtonRes ?: R.string.ok
                        // If the view's context is not a MainActivity, no popup is shown.
                        val activity = fileItem.context as? MainActivity
                        // The listener is given the layout and the filtered selection, so the same
                        // set is available when the user answers.
                        activity?.showConfirmPopupWithResId(
                            titleRes, messageRes, null, okRes, null, info.confirmStyle,
                            FileItemSelectorLayout.ConfirmDialogListener(fileItem, selected)
                        )
                    }
                } else {
                    // The slide is hidden before the selection is reported, and a null selection
                    // is passed on as an empty set.
                    fileItem.slideActionController?.doHideDefaultSlideAction()
                    fileItem.selectionListener?.onSelectionConfirmed(selected ?: emptySet())
                }
            } 12 -> {
                val folderExport = target as FolderExportPopupLayout
                folderExport.slideActionController?.doHideDefaultSlideAction()
                // The runnable is posted to this view's queue, so it runs about 250 ms after the
                // hide call returns, not during this click.
                folderExport.postDelayed(UiStepRunnable(26, folderExport), 250L)
            } 13 -> {
                val maskingBallon = target as MaskingFilterBallonLayout
                // The masking level is saved as LOW before the balloon closes and before the
                // listener's onClose runs.
                ConfigManager.setMaskingLevel(PrivacyLevel.LOW)
                (maskingBallon.parent as? BallonContentLayout)?.dispatchDismiss(null)
                maskingBallon.maskingFilterListener?.onClose()
            } 14 -> {
                val templateOption = target as NoteEditTemplatePageOptionLayout
                templateOption.modalController?.dismiss()
                templateOption.actionListener?.onApply()
            } 15 -> {
                val exportOption = target as PDFExportOptionLayout
                exportOption.setOriginalMode()
            } 16 -> {
                val reviewLayout = target as ReviewLayout
                reviewLayout.slideActionController?.hide(true)
            } 17 -> {
                val reviewPositive = target as ReviewPositiveLayout
                reviewPositive.slideActionController?.hide(true)
            } 18 -> {
                val searchDoc = target as SearchDocumentLayout
                searchDoc.actionListener?.onFilterClick(view as? android.widget.Button)
            } 19 -> {
                val searchBallon = target as SearchFilterBallonLayout
                val scope = AnnotationScope.NOTES
                // The scope is written only when it differs from NOTES, so a repeated click leaves
                // AppConfig untouched.
                if (AppConfig.currentScope != scope) {
                    AppConfig.currentScope = scope
                }
                (searchBallon.parent as? BallonContentLayout)?.dispatchDismiss(null)
                // The filter is applied only after the scope is set and the balloon is dismissed,
                // so it sees NOTES.
                searchBallon.searchFilterListener?.applySearchFilter()
            } 20 -> {
                val backupLayout = target as SettingBackupLayout
                backupLayout.listener?.onManualBackup()
            } 21 -> {
                val deleteCaution = target as SettingSconnAccountDeleteCaustionLayout
                deleteCaution.actionListener?.onCancelled()
            } 22 -> {
                val detailLayout = target as SettingSconnAccountDetailLayout
                // The change-password layout is inflated into the detail layout's own slide-up
                // container; if the container is null or the inflated view has another type,
                // nothing is shown.
                val content = detailLayout.slideUpContainer?.inflateContentView(R.layout.filem_setting_sconnaccount_change_password_layout)
                val changePasswordLayout = content as? SettingSconnAccountChangePasswordLayout
                if (changePasswordLayout != null) {
                    // The new layout gets the same container as its controller and a listener tied
                    // back to the detail layout before it is shown.
                    changePasswordLayout.setSlideActionController(detailLayout.slideUpContainer)
                    changePasswordLayout.setActionListener(SettingSconnAccountDetailLayout.ChangePasswordListener(detailLayout))
                    // The 0 and false arguments are passed through to showContentAnimated as
                    // given.
                    detailLayout.slideUpContainer?.showContentAnimated(changePasswordLayout, 0, false)
                }
            } 23 -> {
                val contentContainer = target as SlideUpContentContainer
                contentContainer.listener?.onConfirm()
            } 24 -> {
                val disconnectPopup = target as CloudSyncDisconnectConfirmPopupLayout
                disconnectPopup.listener?.onKeepData()
                disconnectPopup.modalController?.dismiss()
            } 25 -> {
                val standardColor = target as StandardColorTrialLayout
                standardColor.checkListener?.onTrialAlertClicked()
            } 26 -> {
                val annotationSide = target as AnnotationSidemenuFragment
                // The current tool is read from ConfigManager, but the change is applied only to
                // this fragment's filter.
                val tool = ConfigManager.currentAnnotationTool()
                val maskingTool = AnnotationTool.MASKING
                // When masking is already the current tool, the filter and buttons are left as
                // they are.
                if (tool != maskingTool) {
                    annotationSide.setFilterType(maskingTool)
                    annotationSide.updateFilterButtons()
                }
            } 27 -> {
                val bookmarkFragment = target as SideBookmarkFragment
                // requireContext throws if the fragment is not attached; a context that is not a
                // WritingViewActivity leads to no dialog.
                val activity = bookmarkFragment.requireContext() as? WritingViewActivity
                activity?.addBookmarkCreateDialog(NonEmptyNameValidator(), null)
            } 28 -> {
                // Any Runnable can be sent through kind 28, and it runs at once on the thread that
                // delivered the click.
                val runnable = target as Runnable
                runnable.run()
            } else -> {
                // Every kind not matched above, including negative values, ends here, so the
                // target must be a SideOutlineFragment.
                val outlineFragment = target as SideOutlineFragment
                outlineFragment.openOutlineEditor()
            }
        }
    }
}
