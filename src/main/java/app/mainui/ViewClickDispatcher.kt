/*
 * Routes clicks from many unrelated views to one handler selected by kind, casting target to the
 * type that branch expects. The pairing of kind and target is fixed at construction. A null or
 * mismatched target makes the cast throw when clicked, except in kind 0, where a null target is
 * simply skipped. Kinds outside 0 to 28 match no branch and do nothing, and the clicked view
 * argument is never read. Several branches post a follow-up runnable to the same layout, so that
 * step runs after the current click has been handled.
 */
package app.mainui

import android.view.View
import androidx.activity.ScreenTaskRunnable
import androidx.appcompat.widget.UiStepRunnable
import app.filemanager.option.AnalyticsEvent
import app.audio.AudioPlayer
import app.audio.AudioRecorder
import app.pdf.settings.AppSettings
import app.control.DrawingResources
import app.document.core.DocumentManager
import app.documents.DocumentsFragment
import app.control.ViewMetrics
import app.settings.ConfigManager
import app.drawing.model.LineStyle
import app.mypage.DDayPanel
import app.store.product.TrashListPopup
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailLoginRegisterLayout
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailVerifyLayout
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduWizardStep1PagerLayout
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.filemanager.download.DownloadableSortFilterBallonLayout
import com.belvirix.flexcilnote.recording.RecordingToolbarSetLayout
import com.belvirix.flexcilnote.recording.ui.AudioSpeedListLayout
import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioPlayController
import com.belvirix.flexcilnote.brivotec.ui.ArchievedStudyingGoalPopup
import com.belvirix.flexcilnote.ui.CustomSearchView
import com.belvirix.flexcilnote.ui.ballonpopup.BallonContentLayout
import com.belvirix.flexcilnote.ui.ballonpopup.addimage.AddImagePopupMenuLayout
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.ColorCustomItemLayout
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.CustomShapeColorChangeLayout
import com.belvirix.flexcilnote.ui.ballonpopup.doctabmenu.DocumentTabMenuLayout
import com.belvirix.flexcilnote.ui.ballonpopup.documentfragment.DocumentGridFileItemPopupLayout
import com.belvirix.flexcilnote.ui.ballonpopup.documentfragment.DocumentGridFolderItemPopupLayout
import com.belvirix.flexcilnote.ui.ballonpopup.braronor.NavPagesAddPageMenuBallonPopupLayout
import com.belvirix.flexcilnote.ui.ballonpopup.sidemenu.BookmarkPopupMenuLayout
import com.belvirix.flexcilnote.ui.ballonpopup.sidemenu.OutlinePopupMenuLayout
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerAddSelectionLayout
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerContentLayout
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerNormalLayout
import com.belvirix.flexcilnote.ui.ballonpopup.template.AddTemplatePopupMenuLayout
import com.belvirix.flexcilnote.ui.ballonpopup.trashfragment.TrashGridItemPopupLayout
import com.belvirix.flexcilnote.ui.ballonpopup.viewsettings.PentoolbarManagementLayout
import com.belvirix.flexcilnote.ui.keyboard.EditTextKeyboardCustomMenuLayout
import kotlin.math.max

// Dispatches click callbacks of several views; kind selects the handler, target is the object it acts on.
class ViewClickDispatcher(
    val kind: Int,
    val target: Any?
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (kind) {
            0 -> (target as DocumentsFragment?)?.restoreLastFolder()

            1 -> {
                val layout = target as BelvirixEduEmailLoginRegisterLayout
                // Steps the pager back one page. max clamps the result at 0, so page 0 stays on 0,
                // and a null viewPager counts as page 0. Example: currentItem 2 goes to page 1.
                layout.goToPage(max(0, (layout.viewPager?.currentItem ?: 0) - 1))
            }

            2 -> (target as BelvirixEduEmailVerifyLayout).submitCode()

            3 -> {
                val layout = target as BelvirixEduWizardStep1PagerLayout
                // The wizard steps back one page (it stays on the welcome page)
                layout.goBackStep()
            }

            4 -> {
                val layout = target as DownloadableSortFilterBallonLayout
                // The sort setting is written before the selection states are refreshed. The
                // balloon closes only when the layout's direct parent is a BallonContentLayout. If
                // sortFilterListener or its get() result is null, the fab refresh is skipped.
                AppSettings.setContentDownloadSortType(AnalyticsEvent.EXPIRE_REMAIN_U)
                layout.updateSelectedStates()
                (layout.parent as? BallonContentLayout)?.dismiss()
                layout.sortFilterListener?.get()?.refreshFabState()
            }

            5 -> {
                val dp = target as DDayPanel
                // If titleText or dateText is null, toString on the null text gives the string
                // "null", not an empty string.
                dp.myPageListener?.onEvent(dp.titleText?.text.toString(), dp.dateText?.text.toString(), dp.dDayDate, dp.dDayOption)
            }

            6 -> {
                val layout = target as RecordingToolbarSetLayout
                // While AudioRecorder reports recording, the whole branch is skipped, including
                // the button-state refresh.
                if (!AudioRecorder.isRecording()) {
                    // The editor's listener hides its shown player in onPlaybackStart and shows
                    // it in onPlaybackStop.
                    if (layout.actionListener?.isPlaying() == true) {
                        layout.actionListener?.onPlaybackStart()
                    } else {
                        layout.actionListener?.onPlaybackStop()
                    }
                    layout.refreshButtonState()
                }
            }

            7 -> (target as AudioSpeedListLayout).setSpeed(1.25f)

            8 -> {
                val controller = target as AudioPlayController
                // The step is negated, so playback moves backward: a 5000 ms step moves it 5000 ms
                // earlier.
                AudioPlayer.seekBy(-controller.seekStepMillis)
            }

            9 -> {
                val pop = target as TrashListPopup
                pop.listener?.onAction(TrashListPopup.TrashAction.RESTORE, 0)
            }

            10 -> {
                val pop = target as ArchievedStudyingGoalPopup
                pop.controller?.dismiss()
            }

            // The field is cleared through setText with an empty string, so any text watchers on
            // the search field fire as they would for a user edit.
            11 -> (target as CustomSearchView).searchTextView?.setText("")

            12 -> (target as AddImagePopupMenuLayout).listener?.onCameraClick()

            13 -> (target as ColorCustomItemLayout).onChangeColorRDelta(-1, false)

            14 -> {
                val layout = target as CustomShapeColorChangeLayout
                layout.setDashType(LineStyle.DASH.value)
            }

            15 -> {
                val layout = target as DocumentTabMenuLayout
                // Flips the stored tab-bar flag by reading its current value and writing back the
                // negation, then closes the balloon.
                ConfigManager.viewerSettings.setHideDocumentTabBar(!ConfigManager.viewerSettings.isTabBarHidden())
                layout.dismissBallon()
            }

            16 -> {
                val layout = target as DocumentGridFileItemPopupLayout
                val fileKey = layout.getFileKey()
                // Without a file key nothing happens and the popup stays open. With one, the popup
                // is dismissed before onShare runs.
                if (fileKey != null) {
                    layout.dismiss(null)
                    layout.popupListener?.onShare(fileKey)
                }
            }

            17 -> {
                val layout = target as DocumentGridFolderItemPopupLayout
                val folderKey = layout.getFileKey()
                if (folderKey != null) {
                    // Rename is requested first. Then ScreenTaskRunnable 25 is posted to the
                    // layout's message queue, so it runs after this click returns.
                    layout.listener?.onRename(folderKey)
                    layout.post(ScreenTaskRunnable(25, layout))
                }
            }

            18 -> {
                val layout = target as NavPagesAddPageMenuBallonPopupLayout
                layout.listener?.onCreateDefaultPage()
                layout.post(ScreenTaskRunnable(27, layout))
            }

            // Runs the supplied Runnable directly on the clicking thread instead of posting it.
            19 -> (target as Runnable).run()

            20 -> (target as BookmarkPopupMenuLayout).itemClickListener?.onDeleteRequested()

            21 -> (target as OutlinePopupMenuLayout).itemClickListener?.onDeleteRequested()

            22 -> (target as StickerAddSelectionLayout).listener?.onCancel()

            23 -> {
                val layout = target as StickerContentLayout
                // The label doubles as the mode flag. If it reads the select-all string, every
                // item is checked and the label flips to unselect-all. Any other text unchecks
                // every item and sets the label back to select-all.
                if (layout.settingText?.text == layout.context.resources.getString(R.string.nav_page_selectall)) {
                    layout.contentAdapter?.setAllChecked(true)
                    layout.updateSettingContainer()
                    layout.settingCheckbox?.setImageDrawable(DrawingResources.selectAllOnIcon)
                    layout.settingText?.setText(R.string.nav_page_unselectall)
                } else {
                    layout.contentAdapter?.setAllChecked(false)
                    layout.updateSettingContainer()
                    layout.settingCheckbox?.setImageDrawable(DrawingResources.selectAllOffIcon)
                    layout.settingText?.setText(R.string.nav_page_selectall)
                }
            }

            24 -> {
                val layout = target as StickerNormalLayout
                // Clicking outside edit mode does nothing.
                if (layout.isEditMode) {
                    layout.exitEditMode()
                }
            }

            25 -> (target as AddTemplatePopupMenuLayout).itemClickListener?.onAddBlank()

            26 -> {
                val layout = target as TrashGridItemPopupLayout
                val itemKey = layout.fileKey
                if (itemKey != null) {
                    // The trash item is removed before the listener is notified and before the
                    // UiStepRunnable 21 step is posted. With a null fileKey, none of the three
                    // happens.
                    DocumentManager.removeFromTrash(itemKey)
                    layout.listener?.onDone()
                    layout.post(UiStepRunnable(21, layout))
                }
            }

            27 -> {
                val layout = target as PentoolbarManagementLayout
                // In a compact layout the slide controller is dimmed; otherwise the listener is
                // told that editing has finished. Only one of the two runs per click.
                if (ViewMetrics.isCompactLayout()) {
                    layout.slideActionController?.setDimmed(true)
                } else {
                    layout.listener?.onEditFinished()
                }
            }

            28 -> {
                val layout = target as EditTextKeyboardCustomMenuLayout
                layout.listener?.onFontSizeClick(layout.fontSize.toInt(), layout.fontSizeButton)
            }

        }
    }
}
