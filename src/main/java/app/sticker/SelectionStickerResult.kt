package app.sticker

import android.graphics.Bitmap
import app.drawing2.PageRect

data class SelectionStickerResultData(
    val bitmap: Bitmap,
    val frame: PageRect,
    val includeCopyright: Boolean
) {
    /** The selection held copyrighted content, so the copyright notice comes before the popup. */
    val isCopyrighted: Boolean get() = includeCopyright
}

/** The name the editor's sticker callbacks use for the result. */
typealias SelectionStickerResult = SelectionStickerResultData
