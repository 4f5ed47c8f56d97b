package com.belvirix.flexcilnote.derivedproduct.education.ui

import android.widget.Toast
import com.belvirix.flexcilnote.edu.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PasswordSubmitCallback(
    private val adapter: BelvirixEduEmailLoginPagerAdapter
) : Function1<String, Unit> {
    /**
     * Shows errorMessage as a toast, falling back to the generic login-failed string; the view work runs on
     * the main dispatcher.
     */
    override fun invoke(errorMessage: String) {
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch {
            val message = adapter.context
                .resources
                .getString(R.string.sconnwizard_login_failed_msg)
            Toast.makeText(adapter.context, errorMessage ?: message, Toast.LENGTH_SHORT).show()
        }
    }
}
