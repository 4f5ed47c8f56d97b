/*
 * Changes the password from the My Account panel. The extension function binds success and error
 * callbacks to the layout and hands them, with both passwords, to EduClient.verifyCurrentEmail.
 * MyAccountChangePasswordCoroutine wraps that call as a suspend block taking a CoroutineScope, so
 * it can be given straight to launch.
 */
package com.belvirix.flexcilnote.ui.slideup

import app.education2.EduClient

internal suspend fun SettingMyAccountLayout.changeMyAccountPassword(
    oldPwd: String,
    newPwd: String,
    onSuccess: () -> Unit,
    onFailture: (message: String, code: Int) -> Unit
) {
    val eduClient = EduClient
    val context = context
    // Both callbacks keep the layout so they can update its views when the client answers.
    val successCallback = MyAccountPasswordSuccessCallback(this, onSuccess)

    val errorCallback = MyAccountPasswordErrorCallback(this, onFailture)

    eduClient.verifyCurrentEmail(
        context, oldPwd, newPwd, successCallback, errorCallback
    )
}

/** Changes the password from the My Account panel, as a coroutine block. */
class MyAccountChangePasswordCoroutine(
    private val layout: SettingMyAccountLayout,
    private val oldPwd: String,
    private val newPwd: String,
    private val onSuccess: () -> Unit,
    private val onFailture: (message: String, code: Int) -> Unit,
    @Suppress("UNUSED_PARAMETER") unused: Any? = null
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    /**
     * The scope argument is not used; it is there only to match the block type that launch
     * expects.
     */
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        layout.changeMyAccountPassword(oldPwd, newPwd, onSuccess, onFailture)
    }
}
