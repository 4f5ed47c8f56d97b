package com.belvirix.flexcilnote.ui.slideup

import android.view.View
import kotlinx.coroutines.CoroutineScope

class SettingMyAccountPasswordChangedContinuation(
    val layout: SettingMyAccountLayout,
    val callback: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The progress view may be absent; the callback still runs.
        // The progress is hidden before the callback runs, so the callback never
        // sees it showing.
        this.layout.loadingProgress?.visibility = View.GONE
        this.callback.invoke()
    }
}
