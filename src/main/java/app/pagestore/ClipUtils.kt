package app.pagestore

import android.content.ClipData
import android.content.ClipDescription

/** Reading text out of a dragged or copied clip. */
object ClipUtils {

    /** True when any of the clip's MIME types is a text type (text/plain, text/html, …). */
    fun hasTextMimeType(description: ClipDescription): Boolean =
        (0 until description.mimeTypeCount).any { description.getMimeType(it).startsWith("text/") }

    /** The first item's text, or null when the clip holds none. */
    fun getClipText(clipData: ClipData): String? =
        if (clipData.itemCount > 0) clipData.getItemAt(0).text?.toString() else null
}
