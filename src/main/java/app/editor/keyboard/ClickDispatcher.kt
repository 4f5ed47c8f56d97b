/*
 * Routes one click to one of many view actions, chosen by an integer kind, and applies it to an
 * untyped target that each branch casts to the type it expects. The kind and target are fixed when
 * the listener is built, so one instance always does the same action on the same object. Most
 * branches forward to listeners or controllers that the target holds in nullable fields, so an
 * unset field makes that step do nothing. If the kind and the target's real type don't match, the
 * click throws ClassCastException.
 */
package app.editor.keyboard

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import syncconflict.ConflictChoice
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.keyboard.EditTextKeyboardCustomMenuLayout
import com.belvirix.flexcilnote.ui.modalpopup.CheckedConfirmPopupContentsLayout
import com.belvirix.flexcilnote.ui.modalpopup.ConfirmPopupContentsLayout
import com.belvirix.flexcilnote.ui.modalpopup.SconnInducePopupLayout
import com.belvirix.flexcilnote.ui.modalpopup.outline.OutlineEditLayout
import com.belvirix.flexcilnote.ui.modalpopup.pagemove.PageMovingLayout
import com.belvirix.flexcilnote.ui.modalpopup.password.DocumentPasswordLayout
import com.belvirix.flexcilnote.ui.modalpopup.sync.ConflictSyncDataDecisionLayout
import com.belvirix.flexcilnote.ui.modalpopup.sync.FirstSyncDecisionLayout
import com.belvirix.flexcilnote.ui.movablepopup.stickynote.StickynotePropertyPopupLayout
import com.belvirix.flexcilnote.ui.slideup.MoveFileItemLayout
import com.belvirix.flexcilnote.ui.slideup.NoteEditOptionLayout
import com.belvirix.flexcilnote.ui.slideup.NoteEditTemplatePageOptionLayout
import com.belvirix.flexcilnote.ui.slideup.PDFExportOptionLayout
import com.belvirix.flexcilnote.ui.slideup.ReviewLayout
import com.belvirix.flexcilnote.ui.slideup.ReviewPositiveLayout
import com.belvirix.flexcilnote.ui.slideup.SearchDocumentLayout
import com.belvirix.flexcilnote.ui.slideup.SettingCompactContainer
import com.belvirix.flexcilnote.ui.slideup.SettingGeneralLayout
import com.belvirix.flexcilnote.ui.slideup.SettingMyAccountLayout
import com.belvirix.flexcilnote.ui.slideup.SettingSconnAccountDeleteCaustionLayout
import com.belvirix.flexcilnote.ui.slideup.SettingSconnAccountDetailLayout
import com.belvirix.flexcilnote.ui.slideup.popoverstyle.PopoverContainer
import com.belvirix.flexcilnote.writingView.leftpannel.LeftPannelContainerLayout
import com.belvirix.flexcilnote.writingView.belradex.SideContainerLayout
import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationAdapter
import com.belvirix.flexcilnote.writingView.belradex.search.SearchContainerLayout
import com.belvirix.flexcilnote.writingView.toolbar.floating.FloatingToolContainer
import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupNoneSelectionMenuContainerLayout
import app.writing.listeners.DelegatingCallback
import app.writing.listeners.PageAnnotationManager
import app.writing.listeners.ViewTaskRunnable
import app.drawing.model.StoragePaths
import app.document.core.SearchCache
import app.pdf.settings.AppSettings
import app.settings.ConfigManager
import app.ui.actions.SwitchingRunnable
import geometry.FileStorage
import geometry.FileUtils
import app.filemanager.option.ExportType
import app.filemanager.option.SideContentType
import java.io.File

/**
 * Click listener that runs one of several view actions, selected by [kind], on [target].
 */
class ClickDispatcher(
    val kind: Int,
    val target: Any,
) : android.view.View.OnClickListener {

    /**
     * The clicked view v is used only by kind 25; every other branch acts on target alone. A kind
     * with no branch of its own, including a negative one, falls to the else branch.
     */
    override fun onClick(v: android.view.View) {
        when (kind) {
            0 -> {
                val layout = target as EditTextKeyboardCustomMenuLayout
                // The color is read from the button at click time, and nothing is reported when
                // the button field is null.
                layout.fontColorButton?.let { btn ->
                    layout.actionListener?.onFontColorSelected(btn.getCurrentColor(), btn)
                }
            }
            1 -> {
                val layout = target as CheckedConfirmPopupContentsLayout
                // The listener is notified before the modal is dismissed, so it runs while the
                // popup is still current.
                layout.listener?.onStart()
                layout.modalController?.dismissCurrent()
            }
            2 -> {
                val layout = target as ConfirmPopupContentsLayout
                layout.listener?.onStart()
                layout.modalController?.dismissCurrent()
            }
            3 -> {
                val layout = target as SconnInducePopupLayout
                layout.modalController?.dismissCurrent()
            }
            4 -> {
                val layout = target as OutlineEditLayout
                val titleText = layout.outlineEdit?.text.toString()
                // A missing or non-numeric page field gives null and no callback fires. For
                // example, "12" calls onSelect(12, title), while "-3" and "abc" are ignored.
                val pageNum = layout.pageNumEdit?.text.toString().toIntOrNull()
                if (pageNum != null && pageNum >= 0) {
                    layout.popupListener?.onSelect(pageNum, titleText)
                }
            }
            5 -> {
                val layout = target as PageMovingLayout
                // Empty input shows the range error and returns before any parsing. If pageInput
                // itself is null, this comparison is false, inputVal is null and pageNum falls
                // back to 1.
                if (layout.pageInput?.text?.length == 0) {
                    layout.messageView?.setText(R.string.wrong_pagemove_range)
                    layout.messageView?.setTextColor(Color.RED)
                    return
                }
                try {
                    val inputVal = layout.pageInput?.text?.toString()
                    // toInt throws on non-numeric or overflowing text; the catch below turns that
                    // into the same range error.
                    val pageNum = inputVal?.toInt() ?: 1
                    // Converts the one-based input to a zero-based index, clamped at 0. "5"
                    // becomes 4, and "0" gives max(0, -1) = 0, so it selects the first page.
                    val finalIndex = Math.max(0, pageNum - 1)

                    // With pageCount 10, an input of "10" selects index 9 and closes the popup. An
                    // input of "11" gives 10, which is out of range, so the error is shown and the
                    // popup stays open.
                    if (finalIndex in 0 until layout.pageCount) {
                        layout.pageSelectionCallback?.onPageSelected(finalIndex)
                        layout.dismissPopup()
                    } else {
                        layout.messageView?.setText(R.string.wrong_pagemove_range)
                        layout.messageView?.setTextColor(Color.RED)
                    }
                } catch (e: Exception) {
                    layout.messageView?.setText(R.string.wrong_pagemove_range)
                    layout.messageView?.setTextColor(Color.RED)
                }
            }
            6 -> {
                val layout = target as DocumentPasswordLayout
                // Unlike kinds 1 and 2, the modal is dismissed first and the listener is told
                // afterwards.
                layout.controller?.dismissCurrent()
                layout.popupListener?.onClose()
            }
            7 -> {
                val layout = target as ConflictSyncDataDecisionLayout
                layout.modalController?.dismissCurrent()
            }
            8 -> {
                val layout = target as FirstSyncDecisionLayout
                // This button always reports MERGE, then closes the modal.
                layout.actionListener?.onDecision(ConflictChoice.MERGE)
                layout.modalController?.dismissCurrent()
            }
            9 -> {
                val layout = target as StickynotePropertyPopupLayout
                // The pending-edit flag is cleared before the dismissal callback, so the callback
                // sees no pending edit.
                layout.hasPendingEdit = false
                layout.actionListener?.onPopupDismissed()
            }
            10 -> {
                val layout = target as MoveFileItemLayout
                // Dims the slide-up first, then reports the search as ended through the source
                // info's callback; either step is skipped if its field is null.
                layout.slideActionController?.setDimmed(true)
                layout.srcInfo?.callback?.onSearchEnd()
            }
            11 -> {
                val layout = target as NoteEditOptionLayout
                layout.modalController?.dismissCurrent()
                layout.actionListener?.onDismiss()
            }
            12 -> {
                val layout = target as NoteEditTemplatePageOptionLayout
                layout.modalController?.dismissCurrent()
                layout.actionListener?.onApply()
            }
            13 -> {
                val layout = target as PDFExportOptionLayout
                // The global export type is changed first, so updateModeSelection reads the new
                // FLATTEN value when it refreshes the mode buttons.
                AppSettings.extraSettings.setExportType(ExportType.EXPORT_FLATTEN)
                layout.updateModeSelection()
            }
            14 -> {
                val layout = target as ReviewLayout
                layout.slideActionController?.setDimmed(true)
            }
            15 -> {
                val layout = target as ReviewPositiveLayout
                layout.slideActionController?.setDimmed(true)
            }
            16 -> {
                val layout = target as SearchDocumentLayout
                // Passes the layout's own option button as the anchor argument, not the clicked
                // view.
                layout.actionListener?.onOptionClick(layout.optionButton)
            }
            17 -> {
                val layout = target as SettingCompactContainer
                layout.slideActionController?.setDimmed(true)
            }
            // Three cache subfolders under the user cache path are each cleared only if they exist
            // as directories. The storage size is recomputed only after all three, so the shown
            // figure reflects the cleared state.
            19 -> {
                val layout = target as SettingGeneralLayout
                // Clear the cached documents, search data and templates
                val docPath = File(FileStorage.joinPath(StoragePaths.userCachePath, "Documents"))
                if (docPath.isDirectory) FileUtils.clearDirectory(docPath)
                val searchPath = File(FileStorage.joinPath(StoragePaths.userCachePath, "GlobalSearch"))
                if (searchPath.isDirectory) FileUtils.clearDirectory(searchPath)
                val templatePath = File(FileStorage.joinPath(StoragePaths.userCachePath, "Templates"))
                if (templatePath.isDirectory) FileUtils.clearDirectory(templatePath)
                layout.updateStorageSize()
            }
            20 -> {
                val layout = target as SettingMyAccountLayout
                // Opens a fixed address with ACTION_VIEW through the layout's context.
                // startActivity throws ActivityNotFoundException if no app can handle it.
                layout.context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://lms.example"))
                )
            }
            21 -> {
                val layout = target as SettingSconnAccountDetailLayout
                // The caution screen is configured and shown only if inflation returns that exact
                // type. A null slideUpContainer yields null here, and the is-check then skips
                // everything.
                val cautionLayout = layout.slideUpContainer?.inflateContentView(R.layout.filem_setting_sconnaccount_delete_causion_layout)
                if (cautionLayout is SettingSconnAccountDeleteCaustionLayout) {
                    cautionLayout.setSlideActionController(layout.slideUpContainer)
                    // The delete-caution listener wraps the detail layout, so the caution screen's
                    // actions reach back to it.
                    cautionLayout.actionListener = SettingSconnAccountDetailLayout.DeleteCautionListener(layout)
                    layout.slideUpContainer?.showContentAnimated(cautionLayout, 0, false)
                }
            }
            22 -> {
                val layout = target as PopoverContainer
                layout.slideUpActionController?.setDimmed(true)
            }
            23 -> {
                val layout = target as LeftPannelContainerLayout
                // A null webView counts as unable to go back, so the click does nothing.
                val canGoBack = layout.webView?.canGoBack() == true
                if (canGoBack) layout.webView?.goBack()
            }
            24 -> {
                val layout = target as SideContainerLayout
                // The stored side type is read before setContentType overwrites it. The posted
                // task is queued only when switching from another type to NAVIGATION. Because it
                // is posted, it runs after this click handler returns, and so after
                // setContentType.
                val sideType = ConfigManager.toolSettings.sideMenuContentType
                if (sideType != SideContentType.NAVIGATION) {
                    layout.post(ViewTaskRunnable(2, layout))
                }
                layout.setContentType(SideContentType.NAVIGATION)
            }
            25 -> {
                val adapter = target as AnnotationAdapter
                // Forwards the clicked view itself, so the listener can tell which annotation row
                // was tapped.
                adapter.listener?.onAnnotationClick(v)
            }
            26 -> {
                val fragment = target as PageAnnotationManager
                // Installs a fresh delegating callback on the page scroller at each click,
                // replacing any earlier one.
                fragment.pageScroller?.setCallback(DelegatingCallback(fragment))
            }
            27 -> {
                val layout = target as SearchContainerLayout
                val adapter = layout.adapter
                if (adapter != null && SearchCache.totalResultCount() != 0) {
                    // Moves the selection back by one, clamped at 0: position 3 selects 2, and
                    // position 0 stays at 0. This runs only when a search has at least one result.
                    val nextIndex = Math.max(0, adapter.selectedPosition - 1)
                    adapter.selectPage(nextIndex)
                }
            }
            28 -> {
                val layout = target as FloatingToolContainer
                // Posted rather than run directly, so the switch happens after the current click
                // finishes.
                layout.post(SwitchingRunnable(0, layout))
            }
            else -> {
                // The fallback for every unmatched kind. Any target that is not this popup type
                // throws here.
                val layout = target as PopupNoneSelectionMenuContainerLayout
                layout.hideLockedButtons()
            }
        }
    }
}
