/*
 * Takes an error message from email sign-in and starts EmailLoginVerifySecondErrorCoroutine on
 * Main with the adapter, the verify layout and that message.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EmailSignInErrorCallback(
    private val adapter: BelvirixEduEmailLoginPagerAdapter,
    private val layout: BelvirixEduEmailVerifyLayout
) : (String) -> Unit {

    override fun invoke(errorMessage: String) {
        // CoroutineScope 실행
        CoroutineScope(Dispatchers.Main)
            .launch(block = EmailLoginVerifySecondErrorCoroutine(adapter, layout, errorMessage))
    }
}
