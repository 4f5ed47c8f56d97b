package com.belvirix.flexcilnote

import android.view.View
import android.view.ViewGroup
import app.education2.EduClient
import app.network.SconnState

/**
 * After a connection check, shows the "check your internet" banner when the app went offline and
 * hides it once it is back online. An unchanged state leaves the banner as it is, so a banner the
 * user closed stays closed until the state changes again.
 */
class NetworkStateViewRunnable(
    private val banner: ViewGroup?,
    private val previousState: Int
) : Runnable {
    override fun run() {
        val state = EduClient.cache.state()
        if (state == previousState) return
        val online = state == SconnState.ACTIVE.value || state == SconnState.NONE.value
        banner?.visibility = if (online) View.GONE else View.VISIBLE
    }
}
