/*
 * Reports the message first, then clears stored auth info and calls onComplete, in that order.
 */
package app.education2

import android.content.Context

internal class SignOutHandler(private val context: Context, private val onComplete: () -> Unit, private val onMessage: (String) -> Unit) : (String) -> Unit {
    override fun invoke(msg: String) {
        onMessage(msg)
        EduClient.clearAuthInfo(context)
        onComplete()
    }
}
