package com.belvirix.flexcilnote.ui.slideup

import kotlinx.coroutines.CoroutineScope

class SettingMyAccountPasswordChangedContinuation(
    val layout: SettingMyAccountLayout,
    val callback: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The progress view may be absent; the callback still runs.
        // 8 is View.GONE; the progress is hidden before the callback runs, so the callback never
        // sees it showing.
        this.layout.loadingProgress?.visibility = 8
        this.callback.invoke()
    }
}
