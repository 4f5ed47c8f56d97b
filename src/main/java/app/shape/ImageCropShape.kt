/*
 * A custom shape that may hold a bitmap, with its id and bounds set when it is built.
 */
package app.shape

import android.graphics.Bitmap
import android.graphics.RectF

public class ImageCropShape : EditableShape {
    @JvmField
    var bitmap: Bitmap? = null

    public constructor(startingId: Int, boundary: RectF) {
        objectId = startingId
        // Stores the given rectangle itself, where setBounds would store a copy.
        bounds = boundary
    }

    public override fun isCustomShape(): Boolean {
        return true
    }
}
