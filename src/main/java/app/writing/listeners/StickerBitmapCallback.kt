package app.writing.listeners

import android.graphics.Bitmap
import android.graphics.Rect
import app.control.DrawingResources
import app.sticker.SelectionStickerResult
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.writingView.WritingFragment
import kotlin.jvm.internal.Ref

class StickerBitmapCallback(
    val shownFlag: Ref.BooleanRef,
    val fragment: WritingFragment,
    val rect: Rect,
    val resultRef: Ref.ObjectRef<SelectionStickerResult?>
) : Function1<Bitmap?, Unit> {

    override fun invoke(bitmap: Bitmap?) {
        if (bitmap != null) {
            shownFlag.element = true
            
            // Show copyright dialog
            val activity = fragment.context as? WritingViewActivity
            // The flag is already set even when the context is not a WritingViewActivity and no
            // dialog appears.
            if (activity != null) {
                val message = fragment.getString(R.string.add_selection_sticker_popup_copyright_content)
                val textColor = DrawingResources.selectedColorArgb
                
                activity.showCopyrightDialog(
                    R.string.add_selection_sticker_popup_copyright_title,
                    message,
                    R.string.ok,
                    textColor,
                    StickerSelectionCallback(fragment, rect, bitmap, resultRef)
                )
            }
        }
    }
}
