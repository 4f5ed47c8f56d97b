/*
 * Runs an account password change through EduClient and brings the outcome back to the main
 * thread. run gives EduClient a success handler and an error handler. Each handler launches its
 * continuation in a new Dispatchers.Main scope, so the continuations that receive onDone or
 * onResult start on the main thread whatever thread EduClient calls back on.
 */
package com.belvirix.flexcilnote.ui.slideup

import app.education2.EduClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PasswordChangeCoroutine(
    private val container: SettingCompactContainer,
    private val accountKey: String,
    private val password: String,
    private val onDone: () -> Unit,
    private val onResult: (String, Int) -> Unit
) {

    class PasswordChangeSuccessHandler(
        private val onDone: () -> Unit,
        private val container: SettingCompactContainer
    ) : (Boolean) -> Unit {
        /**
         * The success flag is ignored, so the success continuation is launched every time this
         * handler is called.
         */
        override fun invoke(success: Boolean) {
            CoroutineScope(Dispatchers.Main).launch(block = CompactContainerPasswordChangedContinuation(onDone, container))
        }
    }

    class PasswordChangeErrorHandler(
        private val onResult: (String, Int) -> Unit
    ) : (String, Int) -> Unit {
        override fun invoke(errorMessage: String, statusCode: Int) {
            // The error message and status code are passed to the message continuation unchanged.
            CoroutineScope(Dispatchers.Main).launch(block = CompactContainerPasswordMessageContinuation(onResult, errorMessage, statusCode))
        }
    }

    /**
     * Changes the password: verifyCurrentEmail checks the current one ([accountKey]) and sets
     * [password]. Its result arrives through the two handlers, not as a return value.
     */
    suspend fun run() {
        EduClient.verifyCurrentEmail(
            container.context,
            accountKey,
            password,
            PasswordChangeSuccessHandler(onDone, container),
            PasswordChangeErrorHandler(onResult)
        )
    }
}
