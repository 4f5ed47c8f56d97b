/*
 * Adapts a no-argument lambda to Amplify's Action; every kind runs onSuccess when the action is
 * called.
 */
package auth

import com.amplifyframework.core.Action

class CallbackAction(
    private val kind: Int,
    private val onSuccess: () -> Unit
) : Action {
    override fun call() {
        when (kind) {
            0 -> onSuccess()
            else -> onSuccess()
        }
    }
}
