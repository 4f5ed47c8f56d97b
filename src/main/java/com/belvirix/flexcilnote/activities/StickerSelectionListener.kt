/*
 * Closes a sticker add selection: a choice or a cancel fades the content overlay to zero alpha
 * over 200 ms and calls hideAll on the slide-up container. A choice first forwards the type and
 * long-click flag, and its fade ends with a WritingViewActionRunnable instead of the cancel's
 * ViewUpdateRunnable.
 */
package com.belvirix.flexcilnote.activities

import androidx.activity.ActivityUtils
import app.share.ViewUpdateRunnable
import app.share.WritingViewActionRunnable
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerAddSelectionLayout

class StickerSelectionListener(
    private val callback: (Int, Boolean) -> Unit,
    private val activity: WritingViewActivity
) : StickerAddSelectionLayout.SelectionListener {

    override fun onSelectionChanged(type: Int, isLongClick: Boolean) {
        callback(type, isLongClick)
        // A null overlay skips the whole animation chain, but hideAll still runs.
        activity.contentOverlay?.animate()
            ?.alpha(0f)
            ?.setDuration(200)
            ?.withEndAction(WritingViewActionRunnable(activity, 8))
            ?.let { ActivityUtils.withAccelerateInterpolator(it) }
            ?.start()
        activity.slideUpContainer?.hideAll()
    }

    override fun onCancel() {
        activity.contentOverlay?.animate()
            ?.alpha(0f)
            ?.setDuration(200)
            ?.withEndAction(ViewUpdateRunnable(activity, 4))
            ?.let { ActivityUtils.withAccelerateInterpolator(it) }
            ?.start()
        activity.slideUpContainer?.hideAll()
    }
}
