package androidx.activity

/**
 * The shrinker's outlined helper that [ValueUtils] has no helper of the same shape for. Message
 * and name arguments are unused, as there.
 */
object ValueHelpers {
    /** The system service [serviceName] of [context]; the name and message arguments are unused. */
    @JvmStatic
    fun systemService(context: android.content.Context, contextName: String, token: Any?, tokenName: String, serviceName: String, castMessage: String): Any? =
        context.getSystemService(serviceName)
}
