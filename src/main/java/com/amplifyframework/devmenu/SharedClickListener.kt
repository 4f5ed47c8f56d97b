/*
 * Routes many unrelated click actions through one View.OnClickListener class: the kind fixed at
 * construction picks a branch of onClick, and owner is cast to the type that branch needs. Each
 * branch works on that owner's views, adapters or listeners, and several also write shared objects
 * such as AppSettings.documentSettings, ConfigManager.coverSettings, NoteListState or
 * SlideUpShared. The listener keeps no state of its own between clicks; what a click changes lives
 * in the owner or those shared objects. A few branches post a runnable to the owner view, so that
 * work runs only after onClick has returned.
 */
package com.amplifyframework.devmenu

import android.view.View
import android.widget.ImageButton
import androidx.activity.LayoutTaskRunnable
import androidx.activity.ScreenTaskRunnable
import androidx.appcompat.widget.UiStepRunnable
import app.audio.AudioPlayer
import app.settings.ConfigManager
import control.NoteListState
import app.documents.DocumentsFragment
import app.filemanager.option.AnalyticsEvent
import app.drawing.model.LineStyle
import app.callbacks2.BelvirixListAdapter.PageListHolder
import app.callbacks2.ListItem
import app.callbacks2.SectionAdapter.SectionType
import app.callbacks2.ViewType
import app.mypage.DDayPanel
import app.processing.listener.RecentFavoriteFragment
import app.pdf.settings.AppSettings
import app.listener.SlideUpShared
import app.trash.TrashFragment
import app.store.product.TrashListPopup
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCCourseListLayout
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduResetPasswordLayout
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.filemanager.download.CategorySlideUpLayout
import com.belvirix.flexcilnote.filemanager.download.DownloadableSortFilterBallonLayout
import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioPlayController
import com.belvirix.flexcilnote.brivotec.ui.TargetStudyTimeChangePopup
import com.belvirix.flexcilnote.ui.CreateDocumentNotificationBar
import com.belvirix.flexcilnote.ui.ballonpopup.BallonContentLayout
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.ColorCustomItemLayout
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.CustomColorChangeLayout
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.CustomShapeColorChangeLayout
import com.belvirix.flexcilnote.ui.ballonpopup.doctabmenu.DocumentTabMenuLayout
import com.belvirix.flexcilnote.ui.ballonpopup.documentfragment.DocumentGridFileItemPopupLayout
import com.belvirix.flexcilnote.ui.ballonpopup.documentfragment.DocumentGridFolderItemPopupLayout
import com.belvirix.flexcilnote.ui.ballonpopup.eraseredit.EraserEditingLayout
import com.belvirix.flexcilnote.ui.ballonpopup.masking.MaskingCheckLayout
import com.belvirix.flexcilnote.ui.ballonpopup.braronor.NavAddItemMenuBallonPopupLayout
import com.belvirix.flexcilnote.ui.ballonpopup.braronor.NavPagesAddPageMenuBallonPopupLayout
import com.belvirix.flexcilnote.ui.ballonpopup.sidemenu.BookmarkPopupMenuLayout
import com.belvirix.flexcilnote.ui.ballonpopup.sidemenu.OutlinePopupMenuLayout
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerAddSelectionLayout
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerNormalLayout
import com.belvirix.flexcilnote.ui.ballonpopup.trashfragment.TrashGridItemPopupLayout

/**
 * Shared click listener; [kind] selects which handler runs on the owner object [owner].
 */
class SharedClickListener(
    @JvmField val kind: Int,
    @JvmField val owner: Any
) : View.OnClickListener {

    /**
     * The cast of owner depends on kind; pairing a code with an owner of another type throws
     * ClassCastException on click. Codes outside 0..28 fall to the last branch, so owner must then be
     * a TrashGridItemPopupLayout.
     */
    override fun onClick(view: View) {
        // Each branch casts owner before using it, so a kind paired with an owner of another type
        // fails at the cast, before any of that branch's effects.
        when (kind) {
            // Kind 0 (Amplify's developer-menu fragments) calls the library's private members and
            // is left out; the app never builds this listener with kind 0.
            1 -> {
                val panel = owner as DMCCourseListLayout
                // Clearing first keeps repeated clicks from adding the same indices twice.
                panel.selectedIndices.clear()
                var i = 0
                // The loop runs itemCount times while i counts up from 0, so every position gets
                // selected; with 3 items the set becomes 0, 1, 2, and with 0 items it stays empty.
                for (size in panel.courseListItemAdapter.itemCount downTo 1) {
                    panel.selectedIndices.add(i)
                    ++i
                }
                // The selection-mode UI is updated before the adapter redraws its rows from the
                // filled set.
                panel.updateSelectionModeUi()
                panel.courseListItemAdapter.notifyDataSetChanged()
            }

            2 -> {
                val panel = owner as BelvirixEduResetPasswordLayout
                panel.submitPassword()
            }

            3 -> {
                val fragment = owner as DocumentsFragment
                // The fragment's root view is null when it has no view, and then the toggle button
                // lookup yields null and its icon is skipped.
                val root = fragment.view
                val button = root?.findViewById<ImageButton>(R.id.id_btn_gridlist_toggle)
                val gridList = fragment.recyclerView
                val newType: ViewType
                // Grid switches to list; any other case, including a null recyclerView, falls to
                // the grid branch, so a missing list still saves grid as the mode.
                if (gridList != null && gridList.viewType == ViewType.VIEWTYPE_GRID) {
                    newType = ViewType.VIEWTYPE_LIST
                    gridList.setGridViewType(newType, true)
                    // The icon shows the mode a further click would switch to: ic_grid while the
                    // list is shown, ic_filem_list while the grid is shown.
                    button?.setImageResource(R.drawable.ic_grid)
                } else {
                    newType = ViewType.VIEWTYPE_GRID
                    gridList?.setGridViewType(ViewType.VIEWTYPE_GRID, true)
                    button?.setImageResource(R.drawable.ic_filem_list)
                }
                // The chosen mode is saved even when no list view existed to apply it.
                AppSettings.documentSettings.setDocumentViewMode(newType)
            }

            4 -> {
                val layout = owner as CategorySlideUpLayout
                // Only dims the slide-up; nothing happens when slideUpController is null.
                layout.slideUpController?.setDimmed(true)
            }

            5 -> {
                val slideUpLayout = owner as DownloadableSortFilterBallonLayout
                // The sort type is stored before the item states are redrawn, so
                // updateSelectedStates reads the new value.
                AppSettings.documentSettings.setContentDownloadSortType(
                    AnalyticsEvent.EXPIRE_REMAIN_D
                )
                slideUpLayout.updateSelectedStates()
                // The balloon is dismissed only when this layout sits directly in a
                // BallonContentLayout; with any other parent the call is skipped.
                val parent = slideUpLayout.parent as? BallonContentLayout
                parent?.dispatchDismiss(null)
                // get() may give null, and then the floating button state is left as it was.
                val listenerRef = slideUpLayout.sortFilterListener?.get()
                listenerRef?.refreshFabState()
            }

            6 -> {
                val fragment = owner as DDayPanel
                val listener = fragment.myPageListener
                listener?.refresh()
            }

            7 -> {
                val fragment = owner as RecentFavoriteFragment
                val root = fragment.view
                val button = root?.findViewById<ImageButton>(R.id.id_btn_gridlist_toggle)
                // Same grid/list toggle as kind 3, but on gridListView and saved as the
                // recent/favorite view mode.
                val gridList = fragment.gridListView
                val newType: ViewType
                if (gridList != null && gridList.viewType == ViewType.VIEWTYPE_GRID) {
                    newType = ViewType.VIEWTYPE_LIST
                    gridList.setGridViewType(newType, true)
                    button?.setImageResource(R.drawable.ic_grid)
                } else {
                    newType = ViewType.VIEWTYPE_GRID
                    gridList?.setGridViewType(ViewType.VIEWTYPE_GRID, true)
                    button?.setImageResource(R.drawable.ic_filem_list)
                }
                AppSettings.documentSettings.setRecentFavoriteViewMode(newType)
            }

            8 -> {
                val fragment = owner as TrashFragment
                val root = fragment.view
                val button = root?.findViewById<ImageButton>(R.id.id_btn_gridlist_toggle)
                // Same grid/list toggle as kind 3, saved as the trash view mode.
                val gridList = fragment.recyclerView
                val newType: ViewType
                if (gridList != null && gridList.viewType == ViewType.VIEWTYPE_GRID) {
                    newType = ViewType.VIEWTYPE_LIST
                    gridList.setGridViewType(newType, true)
                    button?.setImageResource(R.drawable.ic_grid)
                } else {
                    newType = ViewType.VIEWTYPE_GRID
                    gridList?.setGridViewType(ViewType.VIEWTYPE_GRID, true)
                    button?.setImageResource(R.drawable.ic_filem_list)
                }
                AppSettings.documentSettings.setTrashViewMode(newType)
            }

            9 -> {
                val panel = owner as AudioPlayController
                // The seek step comes from the controller, so its sign and size decide whether the
                // player moves forward or back.
                AudioPlayer.seekBy(panel.seekStepMillis)
            }

            10 -> {
                val panel = owner as TrashListPopup
                val cb = panel.listener
                // Forwards a RESTORE request to the popup's listener; with no listener the click
                // does nothing.
                cb?.onAction(TrashListPopup.TrashAction.RESTORE, 1)
            }

            11 -> {
                val panel = owner as TargetStudyTimeChangePopup
                // Only dismisses through the controller; with a null controller the popup stays.
                panel.controller?.dismiss()
            }

            12 -> {
                val view = owner as CreateDocumentNotificationBar
                // Note-list reloads are allowed again before the bar hides, whether or not a
                // document was created.
                NoteListState.isNoteListReloadDisabled = false
                view.visibility = View.GONE
            }

            13 -> {
                val holder = owner as PageListHolder
                // A holder with no bound item makes the click a no-op, before any shared state is
                // touched.
                val item = holder.item ?: return
                val isCoverSection =
                    item.sectionType == SectionType.SECTION_COVER.ordinal

                // Cover items are matched by resourceName and other items by assetFilename, so
                // only one of the two shared keys is set per click and the other keeps its earlier
                // value.
                if (isCoverSection) {
                    SlideUpShared.currentTitle = item.resourceName
                } else {
                    SlideUpShared.currentKey = item.assetFilename
                }

                var last: ListItem? = null
                try {
                    // Refresh the selection marks of every item against the current choice
                    val iterator = SlideUpShared.pendingItems.iterator()
                    var index = 0
                    while (iterator.hasNext()) {
                        val next = iterator.next()
                        val checkA = SlideUpShared.selectionImageViews[index]
                        val checkB = SlideUpShared.thumbnailImageViews[index]
                        val tag = SlideUpShared.favoriteButtons[index] as ImageButton
                        // Identity with the clicked item is only the fallback; when the shared key
                        // for the item's section is set, matching on that key decides instead.
                        var selected = holder.item == next

                        if (next.sectionType == SectionType.SECTION_COVER.ordinal) {
                            val expect = SlideUpShared.currentTitle
                            if (expect != null) {
                                selected = next.resourceName == expect
                            }
                        } else {
                            val expect = SlideUpShared.currentKey
                            if (expect != null) {
                                selected = next.assetFilename == expect
                            }
                        }

                        // If several items match, last ends up as the final matching one in list
                        // order.
                        if (selected) {
                            checkA.visibility = View.VISIBLE
                            last = next
                        } else {
                            checkA.visibility = View.GONE
                        }

                        // The favorite button is refreshed for every item, selected or not.
                        PageListHolder.updateFavoriteButton(holder, tag, next)
                        checkA.isSelected = selected
                        checkB.isSelected = selected
                        checkA.invalidate()
                        checkB.invalidate()

                        ++index
                    }
                    // The previously found selection is unregistered before the clicked item is
                    // registered below; when both are the same item it is unregistered and then
                    // registered again.
                    if (last != null) {
                        val ds = holder.loader
                        ds?.unregisterListener(last!!)
                    }
                } catch (ignored: Exception) {
                }

                // Registration happens after the try block, so it runs even when the refresh loop
                // stops early.
                val ds = holder.loader
                ds?.registerListener(item)
            }

            14 -> {
                // owner is passed the same view, so the nested listener sees the real click target.
                val cb = owner as View.OnClickListener
                cb.onClick(view)
            }

            15 -> {
                val editor = owner as ColorCustomItemLayout
                // Moves the red channel by a delta of 1; the false argument is passed unchanged to
                // the layout.
                editor.onChangeColorRDelta(1, false)
            }

            16 -> {
                val layout = owner as CustomColorChangeLayout
                // Uses the class's static helper with the layout passed in, not a member call.
                CustomColorChangeLayout.decreaseStrokeWidth(layout)
            }

            17 -> {
                val panel = owner as CustomShapeColorChangeLayout
                // Stores the dotted line style through its numeric value.
                panel.setDashType(LineStyle.DOT.value)
            }

            18 -> {
                val panel = owner as DocumentTabMenuLayout
                // The host is told before the balloon closes.
                panel.menuActionListener?.closeOtherDocuments()
                panel.dismissBallon()
            }

            19 -> {
                val panel = owner as DocumentGridFileItemPopupLayout
                // Without a file key the popup stays open and no listener is called.
                val key = panel.getFileKey() ?: return
                // The popup closes first, then the listener gets the key with false for the
                // favorite flag.
                panel.dismiss(null)
                val listener = panel.popupListener
                listener?.onFavoriteChanged(key, false)
            }

            20 -> {
                val panel = owner as DocumentGridFolderItemPopupLayout
                val key = panel.getFileKey() ?: return
                val listener = panel.listener
                // The delete request is sent right away; the posted runnable only runs once the
                // view's message queue reaches it, after this click returns.
                listener?.onDelete(key)
                panel.post(
                    ScreenTaskRunnable(
                        25,
                        panel
                    )
                )
            }

            21 -> {
                val background = owner as EraserEditingLayout
                // Bleed box is selected and crop box deselected together, so only one of the two
                // shows as chosen; either may be null and is then skipped.
                background.bleedBox?.setSelect(true)
                background.cropBox?.setSelect(false)
                // Cover settings are turned on whichever boxes exist.
                ConfigManager.coverSettings.setEnabled(true)
            }

            22 -> {
                val panel = owner as MaskingCheckLayout
                val listener = panel.listener
                listener?.onStateChanged(true)
            }

            23 -> {
                val layout = owner as NavAddItemMenuBallonPopupLayout
                // The note is requested first; the posted runnable runs after this click returns.
                layout.listener?.onCreateNote()
                layout.post(
                    LayoutTaskRunnable(
                        20,
                        layout
                    )
                )
            }

            24 -> {
                val layout = owner as NavPagesAddPageMenuBallonPopupLayout
                // Hidden before the balloon is dismissed and before the listener hears of it.
                layout.visibility = View.GONE
                ((layout.parent) as? BallonContentLayout)?.dismiss()
                layout.listener?.onPopupHide()
            }

            25 -> {
                val layout = owner as BookmarkPopupMenuLayout
                val listener = layout.itemClickListener
                // Only forwards an edit request; the bookmark menu itself is not closed here.
                listener?.onEditRequested()
            }

            26 -> {
                val layout = owner as OutlinePopupMenuLayout
                val listener = layout.itemClickListener
                // Only forwards a delete request; with no listener the click does nothing.
                listener?.onDeleteRequested()
            }

            27 -> {
                val layout = owner as StickerAddSelectionLayout
                val actionListener = layout.listener
                // Reports the current selectedPosition with false as the second argument.
                actionListener?.onSelectionChanged(layout.selectedPosition, false)
            }

            28 -> {
                val layout = owner as StickerNormalLayout
                val listener = layout.editLayoutListener
                // Only signals the cancel; any change to the layout is left to the listener.
                listener?.onEditCancelled()
            }

            else -> {
                // Every kind not matched above ends here, so any such kind needs a
                // TrashGridItemPopupLayout owner.
                val popup = owner as TrashGridItemPopupLayout
                // A null fileKey ends the click before anything is posted or any listener is
                // called.
                val key = popup.fileKey ?: return
                // The runnable is queued first, but the listener call below runs at once and so
                // comes before it.
                popup.post(
                    UiStepRunnable(
                        21,
                        popup
                    )
                )
                val listener = popup.listener
                // The listener receives a new TrashActionListener built around this popup.
                listener?.onActionRequested(
                    com.belvirix.flexcilnote.ui.ballonpopup.trashfragment.TrashActionListener(popup)
                )
            }
        }
    }
}
