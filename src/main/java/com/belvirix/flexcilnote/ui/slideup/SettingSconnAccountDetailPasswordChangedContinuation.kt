package com.belvirix.flexcilnote.ui.slideup

import android.view.View
import kotlinx.coroutines.CoroutineScope

class SettingSconnAccountDetailPasswordChangedContinuation(
    val layout: SettingSconnAccountDetailLayout,
    val callback: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The loading view may be absent; the callback still runs.
        // The loading view is hidden first, so the callback never sees it
        // showing.
        this.layout.loadingView?.visibility = View.GONE
        this.callback.invoke()
    }
}
