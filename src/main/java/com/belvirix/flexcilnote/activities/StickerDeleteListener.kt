/*
 * Finishes a sticker deletion once processing completes by resetting the shared sticker adapter
 * and then having the activity apply the deletion. Start and dismiss events need no handling.
 */
package com.belvirix.flexcilnote.activities

import app.callbacks2.ProcessingResultListener
import app.sticker.StickerProviderHolder
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerContainerLayout

class StickerDeleteListener(
    private val activity: WritingViewActivity,
    private val operation: StickerContainerLayout.StickerOperation
) : ProcessingResultListener {

    override fun onStart() {

    }

    override fun onComplete() {
        val adapter = StickerProviderHolder().getStickerAdapter()
        // The panel that asked set the deletion as the provider's completion listener.
        adapter.onReset()
        // Only the delete-all operation passes true to the activity; any other operation passes
        // false.
        val shouldPop = operation == StickerContainerLayout.StickerOperation.ALL_STICKER_DELETE
        activity.applyStickerDelete(shouldPop)
    }

    override fun onDismiss() {

    }
}
