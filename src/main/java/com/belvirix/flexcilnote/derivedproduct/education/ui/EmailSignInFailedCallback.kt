package com.belvirix.flexcilnote.derivedproduct.education.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Carries the verify layout so the first-stage failure handler on Main can update
 * that page.
 */
class EmailSignInFailedCallback(
    private val adapter: BelvirixEduEmailLoginPagerAdapter,
    private val layout: BelvirixEduEmailVerifyLayout
) : (String) -> Unit {

    override fun invoke(failedMessage: String) {
        // CoroutineScope 실행
        CoroutineScope(Dispatchers.Main)
            .launch(block = EmailLoginVerifyFirstErrorCoroutine(adapter, layout, failedMessage))
    }
}
