package com.belvirix.flexcilnote.derivedproduct.education.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PasswordStepBoolCallback(
    private val adapter: BelvirixEduEmailLoginPagerAdapter
) : Function2<Boolean, Boolean, Unit> {
    /**
     * If first is true the password field gets focus; otherwise the email step is shown, and
     * second decides whether the keyboard opens on it.
     */
    override fun invoke(first: Boolean, second: Boolean) {
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch {
            if (first) {
                adapter.showKeyboard()
                adapter.passwordInput?.requestFocus()
            } else {
                adapter.showEmailInputLayoutStep()
                if (second) {
                    adapter.showKeyboard()
                    adapter.emailInput?.requestFocus()
                }
            }
        }
    }
}
