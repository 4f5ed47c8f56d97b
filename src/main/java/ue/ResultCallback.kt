package ue

import android.graphics.Bitmap

/**
 * What a long press on a page hands back: the pick ended (done or cancelled), or an image was
 * chosen for the pressed point.
 */
interface ResultCallback {
    /** The pick is over; the long-press state on the page is cleared. */
    fun onLongPressed()

    /** The chosen image, or null when none could be decoded. */
    fun onImageReady(bitmap: Bitmap?)
}
