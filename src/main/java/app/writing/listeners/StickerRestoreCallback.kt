/*
 * Adds a sticker from the bitmap and frame held in the shared result, passing mode and fill flag
 * on; an empty holder throws NullPointerException.
 */
package app.writing.listeners

import app.sticker.SelectionStickerResult
import com.belvirix.flexcilnote.writingView.WritingFragment
import kotlin.jvm.internal.Ref

class StickerRestoreCallback(
    val fragment: WritingFragment,
    val resultRef: Ref.ObjectRef<SelectionStickerResult?>
) : Function2<Int, Boolean, Unit> {

    override fun invoke(mode: Int, isFill: Boolean) {
        val result = resultRef.element!!
        WritingFragment.addStickerFromBitmap(fragment, result.bitmap, result.frame, mode, isFill)
    }
}
