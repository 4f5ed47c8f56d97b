/*
 * Handles an email submitted on the login pager. It stores a copy in the adapter, shows progress,
 * and then runs emailLoginPasswordStepCoroutine on IO with that adapter.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EmailInputActionListener(
    private val adapter: BelvirixEduEmailLoginPagerAdapter
) : BelvirixEduEmailInputLayout.Listener {

    override fun onEmailSubmitted(email: String) {
        // The address is stored before the launch, so the adapter already holds it when the IO
        // coroutine starts.
        adapter.email = String(email.toCharArray())

        adapter.apply {
            navigationListener?.showProgress()

            CoroutineScope(Dispatchers.IO)
                .launch {
                    emailLoginPasswordStepCoroutine(this@apply)
                }
        }
    }
}
