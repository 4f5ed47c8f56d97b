package save

import android.graphics.Paint

/**
 * Process-wide holder of the file task handler that saves thumbnails and JSON files off the main
 * thread, and of the paint its bitmap layers are drawn with.
 */
object SaveManager {
    /** The running handler; null while no editor has started its file thread. */
    @JvmStatic
    var handler: FileTaskHandler? = null

    /** Scales layers smoothly when they are stretched onto one thumbnail. */
    @JvmStatic
    val paint: Paint = Paint(Paint.FILTER_BITMAP_FLAG)

    @JvmStatic
    var updateListener: UpdateListener? = null

    @JvmStatic
    var progressCallback: ProgressCallback? = null

    /** Told when a thumbnail save starts and when one is done. */
    interface ProgressCallback {
        fun onStart()
        fun onDone()
    }
}
