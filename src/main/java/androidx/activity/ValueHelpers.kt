package androidx.activity

import android.util.Log

/**
 * The shrinker's outlined helpers that [ValueUtils] has no helper of the same shape for. Message
 * and name arguments are unused, as there.
 */
object ValueHelpers {
    /** The system service [serviceName] of [context]; the name and message arguments are unused. */
    @JvmStatic
    fun systemService(context: android.content.Context, contextName: String, token: Any?, tokenName: String, serviceName: String, castMessage: String): Any? =
        context.getSystemService(serviceName)

    /** String.format over the first [count] arguments. */
    @JvmStatic
    fun formatArgs(args: Array<out Any?>, count: Int, format: String, nullMessage: String): String =
        String.format(format, *args.copyOf(count))

    /** Logs the formatted text at debug level under [tag]. */
    @JvmStatic
    fun logFormatted(args: Array<out Any?>, count: Int, format: String, nullMessage: String, tag: String) {
        Log.d(tag, String.format(format, *args.copyOf(count)))
    }
}
