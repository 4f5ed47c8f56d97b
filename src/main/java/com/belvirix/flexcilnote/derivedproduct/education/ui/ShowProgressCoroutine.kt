/*
 * Asks the callback to show progress, and a null callback makes this do nothing.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

internal suspend fun showProgressCoroutine(
    adapter: BelvirixEduResetPasswordAdapter
) {
    adapter.callback?.showProgress()
}
