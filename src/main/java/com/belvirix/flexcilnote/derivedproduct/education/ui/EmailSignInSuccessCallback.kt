/*
 * Takes no arguments and starts EmailLoginVerifySuccessCoroutine on Main for the login pager
 * adapter, creating a new scope per call.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EmailSignInSuccessCallback(
    private val adapter: BelvirixEduEmailLoginPagerAdapter
) : () -> Unit {

    override fun invoke() {
        // CoroutineScope 실행
        CoroutineScope(Dispatchers.Main)
            .launch(block = EmailLoginVerifySuccessCoroutine(adapter))
    }
}
