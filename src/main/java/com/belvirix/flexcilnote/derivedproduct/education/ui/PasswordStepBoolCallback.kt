package com.belvirix.flexcilnote.derivedproduct.education.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PasswordStepBoolCallback(
    private val adapter: BelvirixEduEmailLoginPagerAdapter
) : Function2<Boolean, Boolean, Unit> {
    /**
     * [first] tells whether the email has an account (sign in, else sign up); [second] whether its
     * domain has no school licence, which stops the flow at a toast. The view work runs on Main.
     */
    override fun invoke(first: Boolean, second: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {
            showPasswordInputStepCoroutine(second, adapter, first)
        }
    }
}
