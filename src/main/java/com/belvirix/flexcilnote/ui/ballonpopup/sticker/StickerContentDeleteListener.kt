/*
 * Finishes a sticker edit session when the provider reports completion. If the setting label shows
 * unselect-all, it only tells the sticker adapter about the current tab and leaves edit mode.
 * Otherwise it deletes the selected ids from the pack of the first item shown, clears the content
 * adapter, reloads the tab's stickers into it and leaves edit mode.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.sticker

import androidx.activity.ActivityUtils
import com.belvirix.flexcilnote.edu.R
import app.sticker.StickerProviderHolder

class StickerContentDeleteListener(
    val contentLayout: StickerContentLayout,
) : StickerProvider.Callback2 {
    override fun onComplete() {
        // Falls back to tab 0 when there is no recent adapter.
        val currentTab = contentLayout.recentAdapter?.selectedPosition ?: 0
        val positions = contentLayout.contentAdapter?.getSelectedIds() ?: return
        val isUnselect =
            contentLayout.settingText?.text == contentLayout.context.resources.getString(R.string.nav_page_unselectall)
        if (isUnselect) {
            StickerProviderHolder().getStickerAdapter().onStickerMoved(currentTab)
            contentLayout.exitEditMode()
            contentLayout.recentAdapter?.selectedPosition = 0
            contentLayout.listener?.onEditCancelled()
            return
        }

        val items = contentLayout.contentAdapter?.items ?: return
        var stickerPackKey: String? = null
        // The pack key is read from the first item only. With no items it stays null, the delete
        // is skipped and edit mode stays on.
        if (items.isNotEmpty()) {
            stickerPackKey = (items[0] as StickerProvider.StickerLayoutData).stickerPackKey
        }
        if (stickerPackKey != null) {
            StickerProviderHolder().getStickerAdapter().deleteStickersFromPack(
                stickerPackKey,
                positions,
            )
            // Clears the adapter before the reload so that items still shown are not added twice.
            contentLayout.contentAdapter?.reset(false)

            ActivityUtils.createStickerItem()
                .addStickerAt(currentTab) { item, _ ->
                    contentLayout.contentAdapter?.addItem(item)
                }

            contentLayout.exitEditMode()
            contentLayout.listener?.onEditCancelled()
        }
    }
}
