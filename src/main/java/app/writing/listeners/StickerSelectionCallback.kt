package app.writing.listeners

import android.graphics.Bitmap
import android.graphics.Rect
import app.callbacks2.ProcessingResultListener
import app.sticker.SelectionStickerResult
import com.belvirix.flexcilnote.writingView.WritingFragment
import kotlin.jvm.internal.Ref

class StickerSelectionCallback(
    val fragment: WritingFragment,
    val rect: Rect,
    val bitmap: Bitmap,
    val resultRef: Ref.ObjectRef<SelectionStickerResult?>
) : ProcessingResultListener {

    override fun onStart() {
        fragment.clearSelections()
    }

    override fun onComplete() {
        // The sticker comes from resultRef, not the passed bitmap; with no result only the
        // selection is cleared.
        fragment.dataSource?.showImagePopup(rect, bitmap) { type, isFill ->
            val result = resultRef.element
            if (result != null) {
                WritingFragment.addStickerFromBitmap(fragment, result.bitmap, result.frame, type, isFill)
            }
            fragment.clearSelections()
        }
    }

    override fun onDismiss() {
    }
}
