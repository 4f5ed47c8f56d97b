package com.belvirix.flexcilnote.derivedproduct.education.ui

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EmailSubmitCallback(
    private val adapter: BelvirixEduEmailLoginPagerAdapter
) : Function1<String, Unit> {
    /**
     * Toasts message only when it is not empty, then clears sub views and returns to the email step
     * either way.
     */
    override fun invoke(message: String) {
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch {
            if (!message.isNullOrEmpty()) {
                Toast.makeText(adapter.context, message, Toast.LENGTH_SHORT).show()
            }
            adapter.clearAllSubViews()
            adapter.showEmailInputLayoutStep()
        }
    }
}
