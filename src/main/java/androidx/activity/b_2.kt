package androidx.activity

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Log
import java.io.File

/**
 * The shrinker's outlined helpers under the short names the callers use; each one is the
 * [ValueUtils] helper of the same shape. Message and name arguments are unused, as there.
 */
object b_2 {
    @JvmStatic
    fun d(bitmap: Bitmap, nullMessage: String, canvasBitmap: Bitmap): Canvas =
        ValueUtils.createCanvas(bitmap, nullMessage, canvasBitmap)

    @JvmStatic
    fun e(dir: String, dirParamName: String, fileName: String): File = ValueUtils.createFile(dir, dirParamName, fileName)

    /** The system service [serviceName] of [context]; the name and message arguments are unused. */
    @JvmStatic
    fun f(context: android.content.Context, contextName: String, token: Any?, tokenName: String, serviceName: String, castMessage: String): Any? =
        context.getSystemService(serviceName)

    @JvmStatic
    fun h(first: String, second: String): String = ValueUtils.concatStrings(first, second)

    /** String.format over the first [count] arguments. */
    @JvmStatic
    fun k(args: Array<out Any?>, count: Int, format: String, nullMessage: String): String =
        String.format(format, *args.copyOf(count))

    @JvmStatic
    fun n(prefix1: String, mid1: Int, prefix2: String, mid2: Int, suffix: String): StringBuilder =
        ValueUtils.buildStringPair(prefix1, mid1, prefix2, mid2, suffix)

    /** Logs the formatted text at debug level under [tag]. */
    @JvmStatic
    fun s(args: Array<out Any?>, count: Int, format: String, nullMessage: String, tag: String) {
        Log.d(tag, String.format(format, *args.copyOf(count)))
    }
}
