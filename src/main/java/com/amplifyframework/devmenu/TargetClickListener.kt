/*
 * A single View.OnClickListener serves clicks for many unrelated screens: the integer kind fixed
 * at construction picks a branch in onClick, and that branch casts the stored target to the one
 * type it expects and acts on it. Most branches forward the click to a listener or controller held
 * by the target, usually through safe calls, so a missing listener makes the click do nothing. A
 * few branches hold their own logic: building a folder-picker slide-up, toggling sticker
 * select-all state, turning picker values into epoch milliseconds and handing a request to a
 * coroutine. Both constructor values are read-only, so nothing is carried from one click to the
 * next.
 */
package com.amplifyframework.devmenu

import android.content.Context
import android.util.ArraySet
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import androidx.activity.LayoutTaskRunnable
import androidx.activity.ScreenTaskRunnable
import androidx.appcompat.widget.UiStepRunnable
import app.click.FolderSelectionListener
import app.click.OverlayAnimator
import app.control.DrawingResources
import app.control.ViewMetrics
import app.callbacks2.ViewType
import app.document.core.DocumentManager
import app.braroLia.EduDDayPostRequest
import app.filemanager.option.AnalyticsEvent
import app.processing.listener.RecentFavoriteFragment
import app.pdf.settings.AppSettings
import app.sticker.StickerProviderHolder
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCCourseListLayout
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCFindPasswordLayout
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCNetworkStateView
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailInputLayout
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduLoginChooserLayout
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.filemanager.documents.FileFilterBallonMenuContentTypeContainerLayout
import com.belvirix.flexcilnote.filemanager.download.DownloadableSortFilterBallonLayout
import com.belvirix.flexcilnote.recording.RecordingToolbarSetLayout
import com.belvirix.flexcilnote.recording.ui.AudioSpeedListLayout
import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioItemSettingListLayout
import com.belvirix.flexcilnote.ui.ballonpopup.BallonContentLayout
import com.belvirix.flexcilnote.ui.ballonpopup.addimage.AddImagePopupMenuLayout
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.ShapeColorPickerLayout
import com.belvirix.flexcilnote.ui.ballonpopup.documentfragment.DocumentGridFolderItemPopupLayout
import com.belvirix.flexcilnote.ui.ballonpopup.braronor.NavPagesAddPageMenuBallonPopupLayout
import com.belvirix.flexcilnote.ui.ballonpopup.sidemenu.AnnotationPopupMenuLayout
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerContainerLayout
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerContentDeleteListener
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerContentLayout
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerNormalLayout
import com.belvirix.flexcilnote.ui.ballonpopup.template.AddTemplatePopupMenuLayout
import com.belvirix.flexcilnote.ui.modalpopup.CheckedConfirmPopupContentsLayout
import com.belvirix.flexcilnote.ui.modalpopup.DDaySettingCompleteTask
import com.belvirix.flexcilnote.ui.modalpopup.DDaySettingPopupContentsLayout
import com.belvirix.flexcilnote.ui.modalpopup.DatePickerConfirmPopupContentsLayout
import com.belvirix.flexcilnote.ui.modalpopup.EditAccountNameLayout
import com.belvirix.flexcilnote.ui.modalpopup.SconnInducePopupLayout
import com.belvirix.flexcilnote.ui.modalpopup.TimePickerConfirmPopupContentsLayout
import com.belvirix.flexcilnote.ui.modalpopup.bookmark.BookmarkEditLayout
import com.belvirix.flexcilnote.ui.modalpopup.password.DocumentPasswordLayout
import com.belvirix.flexcilnote.ui.slideup.FileItemSelectorLayout
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Shared click listener; [kind] selects which handler runs against [target].
 */
class TargetClickListener(val kind: Int, val target: Any) : View.OnClickListener {
    /**
     * Kind and target must agree, because each branch casts target with as; a target of the wrong
     * type throws ClassCastException at click time. Any kind without its own branch, including
     * negative values and anything above 28, falls to else and is treated as a
     * DocumentPasswordLayout.
     */
    override fun onClick(view: View?) {
        when (kind) {
            // Kind 0 (Amplify's developer-menu fragments) calls the library's private members and
            // is left out; the app never builds this listener with kind 0.
            1 -> {
                // Stays null unless the slide-up controller exists and the view it returns for the
                // selector layout really is a FileItemSelectorLayout; otherwise the let block
                // below is skipped and nothing is shown.
                var layout: FileItemSelectorLayout? = null

                (target as DMCCourseListLayout).run courseList@{
                    this.slideActionController?.apply {
                        val content = findViewGroup(R.layout.fileitem_selector_layout)
                        layout = if (content is FileItemSelectorLayout) content else null
                    }

                    layout?.let {
                        val itemSlideUpLayout = this.slideActionController?.innerSlideupLayout
                        var title: String? = null
                        // The last destination folder key is read from private preferences, and an
                        // absent key yields the default null.
                        val lastClickedFolderKey = this.context.getSharedPreferences(
                            "DMCDestFolder", Context.MODE_PRIVATE
                        ).getString("DMCDestFolderKey", null)

                        if (lastClickedFolderKey == null) {
                            title = this.context.getString(R.string.documents)
                        } else {
                            // A stored key whose item can no longer be found, or whose name is
                            // null, falls back to the same documents title, so title is never null
                            // when the !! below runs.
                            title = DocumentManager.findFileItem(lastClickedFolderKey, true)?.name
                                ?: this.context.getString(R.string.documents)
                        }

                        it.setIsSingleFolderSelect(true)
                        it.setTitleTextString(title!!)

                        val buttonTitle = this.context.getString(R.string.done)
                        it.setActionButtonTextString(buttonTitle)

                        it.setUseAddFolder(true)

                        // Compact layouts make the contents fill the parent in both directions;
                        // other layouts let the selector compute its own size.
                        if (ViewMetrics.isCompactLayout()) {
                            it.contentsLayout?.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                        } else {
                            it.updateContentsSize()
                        }

                        // The selector is driven by the inner slide-up layout, while the course
                        // list's own controller is only used to show it at the end.
                        it.slideActionController = itemSlideUpLayout
                        it.setActionListener(FolderSelectionListener(this))

                        // The background and the OverlayAnimator, which is tied to both the course
                        // list and the selector, are set before showContent runs, so they are
                        // already in place when the content appears.
                        itemSlideUpLayout?.run {
                            setContentContainerBackgroundResource(R.color.colorTransparent)
                            setSlideUpUIStatusListener(OverlayAnimator(this@courseList, it))
                        }

                        slideActionController?.showContent(it, false, false)
                    }
                }
            }

            2 -> {
                // Delegates to a static helper on the layout class, passing the layout in, rather
                // than calling an instance method.
                DMCFindPasswordLayout.reloadFindWebView(target as DMCFindPasswordLayout)
            }

            3 -> {
                (target as DMCNetworkStateView).let {
                    it.networkStateListener?.onRetry()
                }
            }

            4 -> {
                (target as BelvirixEduEmailInputLayout).onNextStep()
            }

            5 -> {
                (target as BelvirixEduLoginChooserLayout).let {
                    // Forwards to onAppleLogin; without an actionListener the click has no effect.
                    it.actionListener?.onAppleLogin()
                }
            }

            6 -> {
                (target as FileFilterBallonMenuContentTypeContainerLayout).let {
                    // Only hides the balloon menu; no filter value is changed in this branch.
                    it.ballonMenuActionController?.hide()
                }
            }

            7 -> {
                (target as DownloadableSortFilterBallonLayout).let {
                    // The new sort type is saved before updateSelectedStates and the FAB refresh
                    // run, so both happen after the setting changes.
                    AppSettings.setContentDownloadSortType(AnalyticsEvent.NAME_D)
                    it.updateSelectedStates()
                    (it.parent as? BallonContentLayout)?.dispatchDismiss(null)
                    // get() may return null, which skips the refresh; the dismissal above likewise
                    // happens only when the parent is a BallonContentLayout, since as? turns any
                    // other parent into null.
                    it.sortFilterListener?.get()?.refreshFabState()
                }
            }

            8 -> {
                (target as RecentFavoriteFragment).run {
                    // The tab index is set before updateTabButtons and loadItems, so both work on
                    // tab 1.
                    currentTab = 1
                    updateTabButtons()
                    updateTabButtons()
                    loadItems()
                }
            }

            9 -> {
                (target as RecordingToolbarSetLayout).let {
                    it.toggleRecording()
                }
            }

            10 -> {
                (target as AudioSpeedListLayout).let {
                    // Sets the playback speed to exactly 1.0 whatever the current speed is.
                    it.setSpeed(1.0f)
                }
            }

            11 -> {
                (target as AudioItemSettingListLayout).let {
                    it.adapter?.getSelectedItems()?.run {
                        // An ArraySet collapses repeated keys: three selected items where two
                        // share an audioKey produce a set of two keys.
                        val keys = ArraySet<String>()

                        this.forEach { bookmark ->
                            keys.add(String(bookmark.audioKey.toCharArray()))
                        }

                        // Reached only when both the adapter and its selection list are non-null;
                        // an empty selection still passes an empty set.
                        it.listener?.setFilterTags(keys)
                    }
                }
            }

            12 -> {
                (target as AddImagePopupMenuLayout).let {
                    it.itemClickListener?.onAddImageClick()
                }
            }

            13 -> {
                (target as ShapeColorPickerLayout).let {
                    // view!! makes this branch depend on the clicked view being passed in; a null
                    // view throws before the listener is reached.
                    it.colorPickerListener?.onItemClick(view!!, it.selectedStrokeColor)
                }
            }

            14 -> {
                (target as DocumentGridFolderItemPopupLayout).let {
                    // Sharing needs a fileKey; without one neither the share nor the posted
                    // ScreenTaskRunnable runs. post queues ScreenTaskRunnable to run after this click returns.
                    it.getFileKey()?.run {
                        it.listener?.onShare(this)
                        it.post(ScreenTaskRunnable(25, it))
                    }
                }
            }

            15 -> {
                (target as NavPagesAddPageMenuBallonPopupLayout).let {
                    it.listener?.onCreateDefaultPage()
                    // The default page is created first, and a ScreenTaskRunnable is then queued
                    // on the layout to run after this handler returns.
                    it.post(ScreenTaskRunnable(27, it))
                }
            }

            // Kind 16 runs the target directly on the calling thread, so any Runnable can be
            // attached without its own branch.
            16 -> {
                (target as Runnable).run()
            }

            17 -> {
                (target as AnnotationPopupMenuLayout).let {
                    it.itemClickListener?.onDeleteRequested()
                }
            }

            18 -> {
                (target as StickerContainerLayout).run {
                    val adapter = this.normalLayout?.recentItemAdapter
                    val settingLayout = this.settingLayout

                    settingLayout?.apply {
                        // The settings panel is hidden at once, while the normal layout's
                        // LayoutTaskRunnable is posted and so runs on a later pass of the main
                        // loop.
                        visibility = View.GONE
                    }

                    this.normalLayout?.let { it.post(LayoutTaskRunnable(21, it)) }

                    adapter?.apply {
                        this.viewType = when (ViewType.VIEWTYPE_GRID.value) {
                            0 -> ViewType.VIEWTYPE_GRID.value
                            1 -> ViewType.VIEWTYPE_LIST.value
                            else -> ViewType.VIEWTYPE_GRID.value
                        }

                        // notifyDataSetChanged makes the list rebind every item with the view type
                        // just assigned.
                        adapter.notifyDataSetChanged()
                    }

                    // UiStepRunnable is queued on the container itself after the adapter refresh,
                    // so it also runs after this click returns.
                    this.post(UiStepRunnable(19, this))
                }
            }

            19 -> {
                (target as StickerContentLayout).let {
                    // A new StickerProviderHolder is created, and its adapter receives a
                    // StickerContentDeleteListener for this layout before onOperation fires, so
                    // the listener is registered by the time the delete is requested.
                    val provider = StickerProviderHolder().getStickerAdapter()
                    provider.setOnCompleteListener(StickerContentDeleteListener(it))

                    var operation = StickerContainerLayout.StickerOperation.STICKER_DELETE
                    val buttonText = it.settingText?.text
                    val allSelectText = it.context.resources.getString(R.string.nav_page_unselectall)

                    // The label text serves as the selection flag: when it equals the unselect-all
                    // string, the operation widens to ALL_STICKER_DELETE; any other text, or a
                    // missing label, keeps STICKER_DELETE.
                    if (buttonText == allSelectText) {
                        operation = StickerContainerLayout.StickerOperation.ALL_STICKER_DELETE
                    }

                    it.listener?.onOperation(operation)
                }
            }

            20 -> {
                (target as StickerNormalLayout).let {
                    val buttonText = it.stickersSettingText?.text
                    val allSelectText = it.context.resources.getString(R.string.nav_page_selectall)

                    // Toggles on the label. If it reads select-all, every item is checked, the
                    // bottom buttons show and the label flips to unselect-all; otherwise each step
                    // is reversed, so a second click undoes the first.
                    if (buttonText == allSelectText) {
                        it.normalItemAdapter?.setAllChecked(true)
                        it.setBottomButtonsVisible(true)
                        it.stickersSettingCheckbox?.setImageDrawable(DrawingResources.selectAllCheckDrawable)
                        it.stickersSettingText?.setText(R.string.nav_page_unselectall)
                    } else {
                        it.normalItemAdapter?.setAllChecked(false)
                        it.setBottomButtonsVisible(false)
                        it.stickersSettingCheckbox?.setImageDrawable(DrawingResources.checkEmptyDrawable)
                        it.stickersSettingText?.setText(R.string.nav_page_selectall)
                    }
                }
            }

            21 -> {
                (target as AddTemplatePopupMenuLayout).let {
                    it.itemClickListener?.onAddTemplateClick()
                }
            }

            22 -> {
                (target as CheckedConfirmPopupContentsLayout).run {
                    // A missing check button counts as unselected, so the new state becomes true;
                    // the confirm button is then enabled exactly when the check is selected.
                    val newSelectedState = !(this.checkButton?.isSelected ?: false)

                    this.checkButton?.isSelected = newSelectedState
                    this.confirmButton?.isEnabled = newSelectedState
                }
            }

            23 -> {
                (target as DDaySettingPopupContentsLayout).run {
                    // The progress bar is shown on the click thread before the request is built
                    // and handed off.
                    progressBar?.visibility = View.VISIBLE

                    val title = examNameEdit?.text.toString()
                    val msg = encouragementEdit?.text?.toString() ?: ""
                    val isShowMsg = showEncouragement
                    val timeStamp = examDate

                    val request = EduDDayPostRequest(title, msg, isShowMsg, timeStamp)

                    // A fresh IO-dispatcher scope is created on each click, so
                    // DDaySettingCompleteTask is constructed on a background thread with this
                    // layout and the request.
                    CoroutineScope(Dispatchers.IO).launch {
                        DDaySettingCompleteTask(this@run, request)
                    }
                }
            }

            24 -> {
                (target as DatePickerConfirmPopupContentsLayout).let {
                    val listener: DatePickerConfirmPopupContentsLayout.PopupCallback? = it.datePickerListener

                    // Without a listener the picker values are ignored, but the modal is still
                    // dismissed below.
                    if (listener != null) {
                        val year = it.yearPicker?.value
                        val month = it.monthPicker?.value
                        val day = it.dayPicker?.value
                        var result: Long? = null

                        // result stays null if any of the three pickers is missing.
                        if (year != null && month != null && day != null) {
                            try {
                                // The picked day becomes midnight local time in the device's
                                // default zone and then epoch milliseconds. Month is 1-based here,
                                // and a day past the month's end, such as 31 in a 30-day month,
                                // makes of() throw.
                                result = LocalDateTime.of(year, month, day, 0, 0)
                                    .atZone(ZoneId.systemDefault())
                                    .toInstant()
                                    .toEpochMilli()
                            } catch (e: Exception) {
                                e.printStackTrace()
                                // An invalid combination reaches the listener as null rather than
                                // as a time.
                                result = null
                            }
                        }

                        listener.onDateSelected(result)
                    }
                    // Dismissal runs whether or not a listener was set and whether or not a date
                    // was produced.
                    it.modalController?.dismiss()
                }
            }

            25 -> {
                (target as EditAccountNameLayout).let {
                    val listener = it.modalController
                    // The modal is dismissed first. The keyboard is then hidden through the
                    // layout's window token, and flag 0 asks for no special hide conditions.
                    listener?.dismiss()
                    val context = it.context
                    val token = it.windowToken
                    val manager = context.getSystemService(
                        Context.INPUT_METHOD_SERVICE
                    ) as InputMethodManager

                    manager.hideSoftInputFromWindow(token, 0)
                }
            }

            26 -> {
                (target as SconnInducePopupLayout).let {
                    it.modalController?.dismiss()
                }
            }

            27 -> {
                (target as TimePickerConfirmPopupContentsLayout).let {
                    it.modalController?.dismiss()
                }
            }

            28 -> {
                (target as BookmarkEditLayout).run {
                    val bookName = this.bookmarkEdit?.text.toString()
                    // The edited name is passed to matches; if popupListener is unset, the click
                    // does nothing.
                    this.popupListener?.matches(bookName)
                }
            }

            else -> {
                (target as DocumentPasswordLayout).run {
                    val password = this.passwordEdit?.text.toString()

                    // The password is only forwarded here; any dismissal or checking is left to
                    // handleAction.
                    this.popupListener?.handleAction(password)
                }
            }
        }
    }
}
