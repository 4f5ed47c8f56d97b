package androidx.activity

import android.view.ViewPropertyAnimator
import app.document.core.DocumentManager
import app.fileitem.FileItem
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerProvider

/**
 * The shrinker's outlined helpers under the short names the callers use; each one is the
 * [ActivityUtils] helper of the same shape.
 */
object i_2 {
    @JvmStatic
    fun c(animator: ViewPropertyAnimator): ViewPropertyAnimator = ActivityUtils.withAccelerateInterpolator(animator)

    @JvmStatic
    fun d(): StickerProvider = ActivityUtils.createStickerItem()

    @JvmStatic
    fun f(prefix: String, value: Int, suffix: String): String = ActivityUtils.concatWithInt(prefix, value, suffix)

    @JvmStatic
    fun j(builder: StringBuilder, value: Int, suffix: String): String = ActivityUtils.appendIntAndString(builder, value, suffix)

    /** Looks the item up among the documents and their children; the name arguments are unused. */
    @JvmStatic
    fun o(manager: DocumentManager, docKey: String, paramName: String, key: String): FileItem? =
        ActivityUtils.findFileItem(manager, docKey, paramName, key)

    @JvmStatic
    fun y(path: String): Boolean = ActivityUtils.fileExists(path)

    @JvmStatic
    fun z(first: String, second: String, third: String): String = ActivityUtils.concatThree(first, second, third)

    /** True when [types] holds the value of [type]. */
    @JvmStatic
    fun x(type: app.drawing.model.AnnotationType, types: Collection<Int>): Boolean = type.value in types
}
