package save

import android.graphics.Bitmap

/** Stores a page's rendered bitmap; [onSaved] runs once it is written. */
interface PageImageStore {
    fun saveBitmap(docKey: String, pageKey: String, bitmap: Bitmap?, onSaved: () -> Unit)
}
