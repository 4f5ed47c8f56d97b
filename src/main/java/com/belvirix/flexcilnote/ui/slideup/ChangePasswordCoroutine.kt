/*
 * Starts a password change from a SettingLayout by passing both passwords, plus success and error
 * callbacks that report back on the main thread, to EduClient.verifyCurrentEmail.
 */
package com.belvirix.flexcilnote.ui.slideup

import app.education2.EduClient

suspend fun SettingLayout.changePassword(
    oldPwd: String,
    newPwd: String,
    onSuccess: () -> Unit,
    onFailture: (message: String, code: Int) -> Unit
) {
    val eduClient = EduClient
    eduClient.verifyCurrentEmail(
        context, oldPwd, newPwd, ChangePasswordSuccessCallback(onSuccess, this), ChangePasswordErrorCallback(onFailture)
    )
}
