package com.belvirix.flexcilnote.activities

import android.graphics.Bitmap
import android.util.SizeF
import android.view.View
import android.widget.Toast

import androidx.activity.ActivityUtils

import app.control.DrawingResources
import app.control.ViewMetrics
import app.purchase.store.StoreLauncher
import app.share.ViewUpdateRunnable
import app.sticker.StickerProviderHolder

import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerContainerLayout
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerProvider
import com.belvirix.flexcilnote.ui.modalpopup.ConfirmPopupContentsLayout
import com.belvirix.flexcilnote.ui.modalpopup.sticker.StrickerPopupLayout

import billing.SharedListHolder

import writing.pen.PenManager

class StickerListener(
    private val activity: WritingViewActivity
) : StickerContainerLayout.ImagePickerProviderListener {

    /**
     * Applies the image provider listener of whichever view holds the current pack, then copies
     * the pack key to the sticker layout so it selects the same pack.
     */
    override fun onPackSelected() {
        try {
            val sideContainer = activity.sideContainer
            val packKey = sideContainer?.selectStickerPackKey
            // With a pack key in the side container its listener is used, otherwise the sticker
            // layout's; if the chosen one is null, the !! throws, the catch below takes it, and
            // neither the listener nor the key is applied.
            val targetListener = if (packKey != null) {
                activity.sideContainer?.imageProviderListenerImpl
            } else {
                activity.stickerLayout?.imageProviderListenerImpl
            }!!
            WritingViewActivity.applyImageProviderListener(activity, targetListener)

            if (packKey != null) {
                activity.stickerLayout?.setSelectStickerPackKey(packKey)
            }
        } catch (e: Exception) {
            // Any exception is printed and dropped; the method returns normally.
            e.printStackTrace()
        }
    }

    override fun onEditModeChanged(isEditMode: Boolean) {
        if (isEditMode) {
            // The sticker panel's edit mode puts the editor in sticker mode.
            activity.executeWhenReady(Runnable { activity.updateStickerMode(true) })
        } else {
            // Turning edit mode off closes the picker first, then opens the store: compact layouts
            // use the one-argument openStore, other layouts pass "StickerPack" and true.
            this.onClose()
            if (ViewMetrics.isCompactLayout()) {
                StoreLauncher.openStore(activity)
            } else {
                StoreLauncher.openStore(activity, "StickerPack", true)
            }
        }
    }

    override fun onStickerSelected(stickerItem: StickerProvider.StickerLayoutData) {
        // A null image skips the pen setup, but the popup and panel below are still closed.
        val image = stickerItem.image
        if (image != null) {
            if (stickerItem.isAddUser) {
                val sharedList = SharedListHolder.items
            }

            val writingFragment = activity.writingFragment
            if (writingFragment != null) {
                writingFragment.showAddObjectGuide()
            }

            val frame = stickerItem.frame
            // With a frame, the bitmap goes to PenManager as is; without one, a mutable ARGB_8888
            // copy is passed with a null frame. Both paths set the adapter's pendingLoad to true.
            if (frame != null) {
                PenManager.setStickerData(image, stickerItem.contentCode, stickerItem.copyRight, frame)
                StickerProviderHolder().stickerAdapter.pendingLoad = true
            } else {
                val bitmap = image.copy(Bitmap.Config.ARGB_8888, true)
                PenManager.setStickerData(bitmap!!, stickerItem.contentCode, stickerItem.copyRight, null)
                StickerProviderHolder().stickerAdapter.pendingLoad = true
            }
        }

        // The balloon popup is hidden only when it is visible, in any layout.
        val ballonPopup = activity.ballonPopup
        if (ballonPopup != null && ballonPopup.visibility == View.VISIBLE) {
            ballonPopup.hidePopup()
        }

        // In compact layout, leaving sticker mode resets the side container to normal, non-edit
        // mode and closes the panel, so the page is free for the placing tap; when not in sticker
        // mode only the slide-up panel is hidden.
        if (ViewMetrics.isCompactLayout()) {
            if (activity.isStickerModeActive) {
                val stickerContainer = activity.sideContainer?.stickerContainer
                if (stickerContainer != null) {
                    stickerContainer.editUiActive = false
                    stickerContainer.setEditMode(false)
                    stickerContainer.applyMode(StickerContainerLayout.Mode.Normal)
                    stickerContainer.actionListener?.onActionPerformed()
                }
                activity.onStickerContainerClosed(true)
                PenManager.selectStickerTool(false)
            } else {
                activity.slideUpLayout?.hideAll()
            }
        } else if (activity.isStickerModeActive) {
            PenManager.selectStickerTool(false)
        }
    }

    override fun onClose() {
        // Compact layout posts ViewUpdateRunnable to the decor view, so the update runs on a later
        // pass of the UI thread's queue instead of inside this call; other layouts hide the
        // balloon popup at once.
        if (ViewMetrics.isCompactLayout()) {
            val decorView = activity.window.decorView
            decorView.post(ViewUpdateRunnable(activity, 2))
        } else {
            activity.ballonPopup?.hidePopup()
        }
    }

    override fun onImportFinished(success: Boolean) {
        // Passes the import result through to the activity unchanged.
        activity.handleImportFinished(success)
    }

    override fun onOperation(
        type: StickerContainerLayout.StickerOperation,
        contentSize: SizeF,
        onCreateFolder: (String) -> Unit
    ) {
        // Only the delete branch fills title and message.
        var title = ""
        var message = ""

        when (type) {
            StickerContainerLayout.StickerOperation.SELECTION -> {
                // Adding a pack is refused once the pack count reaches maxStickerCount: with a
                // limit of 5 and 5 packs, the toast appears and nothing is created. The toast text
                // is formatted with maxPremiumCount, not maxStickerCount.
                val stickerFolderSize = StickerProviderHolder().stickerAdapter.packKeys.size
                if (stickerFolderSize >= ActivityUtils.createStickerItem().maxStickerCount) {
                    val limitString = activity.getString(R.string.stickerpack_limit_count)
                    val formattedMessage = String.format(
                        limitString,
                        StickerProviderHolder().stickerAdapter.maxPremiumCount
                    )
                    Toast.makeText(activity, formattedMessage, Toast.LENGTH_SHORT).show()
                    return
                }

                // The pack is created before the popup is inflated, so if the cast below fails,
                // the method returns with the pack already created.
                StickerProviderHolder().stickerAdapter.createStickerPack("")
                val folderIndex = WritingViewActivity.stickerFolderIndex

                val inflatedLayout = activity.inflateLayout(R.layout.modal_popup_stickerfolder_add)
                val popupLayout = inflatedLayout as? StrickerPopupLayout
                // An inflated view that is not a StrickerPopupLayout ends the call with nothing
                // shown.
                if (popupLayout == null) return

                popupLayout.setTitle(activity.getString(R.string.add_stickerpack))

                // The name input listener is given the caller's onCreateFolder callback; the ADD
                // branch uses RenameListener instead.
                val listener = NameInputListener(activity, popupLayout, onCreateFolder)
                popupLayout.popupListener = listener

                val background = DrawingResources.getPenBallpenMaskDrawableBitmap()
                activity.showPopupView(popupLayout, DrawingResources.getStickerPackPopupSize())
            }
            StickerContainerLayout.StickerOperation.ADD -> {
                val sharedList = SharedListHolder.items
                val stickerFolderSize = StickerProviderHolder().stickerAdapter.packKeys.size
                // Same pack-count limit and toast as SELECTION.
                if (stickerFolderSize >= ActivityUtils.createStickerItem().maxStickerCount) {
                    val limitString = activity.getString(R.string.stickerpack_limit_count)
                    val formattedMessage = String.format(
                        limitString,
                        StickerProviderHolder().stickerAdapter.maxPremiumCount
                    )
                    Toast.makeText(activity, formattedMessage, Toast.LENGTH_SHORT).show()
                    return
                }

                StickerProviderHolder().stickerAdapter.createStickerPack("")
                val folderIndex = WritingViewActivity.stickerFolderIndex

                val inflatedLayout = activity.inflateLayout(R.layout.modal_popup_stickerfolder_add)
                val popupLayout = inflatedLayout as? StrickerPopupLayout
                if (popupLayout == null) return

                popupLayout.setTitle(activity.getString(R.string.add_stickerpack))

                val listener = RenameListener(activity, popupLayout, this)
                popupLayout.popupListener = listener

                val background = DrawingResources.getPenBallpenMaskDrawableBitmap()
                // Unlike SELECTION, the popup's layout width is set to the popup size width,
                // truncated to Int, before it is shown.
                popupLayout.layoutParams.width = DrawingResources.getStickerPackPopupSize().getWidth().toInt()
                activity.showPopupView(popupLayout, DrawingResources.getStickerPackPopupSize())
            }
            StickerContainerLayout.StickerOperation.RENAME -> {
                // Renaming has no limit check and creates no pack; it only shows the name popup
                // with the rename title and a StickerRenameListener.
                val sharedList = SharedListHolder.items
                val folderIndex = WritingViewActivity.stickerFolderIndex

                val inflatedLayout = activity.inflateLayout(R.layout.modal_popup_stickerfolder_add)
                val popupLayout = inflatedLayout as? StrickerPopupLayout
                if (popupLayout == null) return

                popupLayout.setTitle(activity.getString(R.string.popup_title_sticker_rename_folder))

                val listener = StickerRenameListener(activity, popupLayout)
                popupLayout.popupListener = listener

                val background = DrawingResources.getPenBallpenMaskDrawableBitmap()
                activity.showPopupView(popupLayout, DrawingResources.getStickerPackPopupSize())
            }
            StickerContainerLayout.StickerOperation.STICKER_DELETE,
            StickerContainerLayout.StickerOperation.ALL_STICKER_DELETE,
            StickerContainerLayout.StickerOperation.STICKE_RECENT_DELETE,
            StickerContainerLayout.StickerOperation.STICKERPACK_DELETE -> {
                // All delete types share popup_title_delete_stickers as title except
                // ALL_STICKER_DELETE, which gets popup_title_delete_stickerpack; each type then
                // gets its own message string.
                var titleResId = R.string.popup_title_delete_stickers
                when (type) {
                    StickerContainerLayout.StickerOperation.ALL_STICKER_DELETE -> {
                        titleResId = R.string.popup_title_delete_stickerpack
                    }
                    else -> {}
                }

                title = activity.getString(titleResId)

                when (type) {
                    StickerContainerLayout.StickerOperation.ALL_STICKER_DELETE -> {
                        message = activity.resources
                            .getText(R.string.sticker_all_delete_popup_content)
                            .toString()
                    }
                    StickerContainerLayout.StickerOperation.STICKER_DELETE -> {
                        message = activity.resources
                            .getText(R.string.popup_title_delete_content_stickers)
                            .toString()
                    }
                    StickerContainerLayout.StickerOperation.STICKE_RECENT_DELETE -> {
                        message = activity.resources
                            .getText(R.string.sticker_recent_delete_popup_content)
                            .toString()
                    }
                    StickerContainerLayout.StickerOperation.STICKERPACK_DELETE -> {
                        message = activity.resources
                            .getText(R.string.stickerpack_delete_popup_content)
                            .toString()
                    }
                    else -> {}
                }

                val inflatedLayout = activity.inflateLayout(R.layout.modal_confirm_popup_layout)
                val popupLayout = inflatedLayout as? ConfirmPopupContentsLayout
                if (popupLayout == null) return

                popupLayout.setTitle(title)
                popupLayout.setMessageText(message, null)

                val background = DrawingResources.getPenBallpenMaskDrawableBitmap()
                val textColor = DrawingResources.getSelectedColorArgb()
                // The confirm button reads delete and takes the selected color from
                // DrawingResources.
                popupLayout.setConfirmText(R.string.doc_popupmenu_delete, textColor)

                // StickerDeleteListener receives the operation type, so one confirm layout serves
                // all four delete kinds.
                val listener = StickerDeleteListener(activity, type)
                popupLayout.setListener(listener)

                popupLayout.layoutParams.width = DrawingResources.getStickerPackPopupSize().getWidth().toInt()
                activity.showPopupView(popupLayout, DrawingResources.getStickerPackPopupSize())
            }
            else -> return
        }
    }
}
