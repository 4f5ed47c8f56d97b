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
    val successCallback = MyAccountPasswordSuccessCallback(this, onSuccess)

    val errorCallback = MyAccountPasswordErrorCallback(this, onFailture)

    // Both callbacks hold this layout, so it stays referenced until the client answers or drops
    // them.
    eduClient.verifyCurrentEmail(
        context, oldPwd, newPwd, successCallback, errorCallback
    )
}
