/*
 * Changes the password from the account detail panel. The extension function builds callbacks
 * bound to the layout and passes them, with both passwords, to EduClient.verifyCurrentEmail.
 * SconnAccountChangePasswordCoroutine packages that call as a suspend block taking a
 * CoroutineScope, so it can be passed to launch.
 */
package com.belvirix.flexcilnote.ui.slideup

import app.education2.EduClient

internal suspend fun SettingSconnAccountDetailLayout.changeSconnAccountPassword(
    oldPwd: String,
    newPwd: String,
    onSuccess: () -> Unit,
    onFailture: (message: String, code: Int) -> Unit
) {
    val eduClient = EduClient
    val context = context
    // The layout is handed to both callbacks so they can reach its views later.
    val successCallback = SconnAccountPasswordSuccessCallback(this, onSuccess)

    val errorCallback = SconnAccountPasswordErrorCallback(this, onFailture)

    eduClient.verifyCurrentEmail(
        context, oldPwd, newPwd, successCallback, errorCallback
    )
}

/** Changes the password from the account detail panel, as a coroutine block. */
class SconnAccountChangePasswordCoroutine(
    private val layout: SettingSconnAccountDetailLayout,
    private val oldPwd: String,
    private val newPwd: String,
    private val onSuccess: () -> Unit,
    private val onFailture: (message: String, code: Int) -> Unit
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    /**
     * The scope parameter is unused; it only satisfies the suspend (CoroutineScope) -> Unit shape.
     */
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        layout.changeSconnAccountPassword(oldPwd, newPwd, onSuccess, onFailture)
    }
}
