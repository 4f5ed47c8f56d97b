/*
 * Progress listener that reloads the side menu's recent and favorite lists on completion; a
 * missing side menu skips the reload.
 */
package com.belvirix.flexcilnote

import app.callbacks2.ProcessingResultListener

internal class SideMenuRefreshListener(
    private val activity: MainActivity
) : ProcessingResultListener {

    override fun onStart() {
    }

    override fun onComplete() {
        val sideMenu = activity.sideMenuLayout
        sideMenu?.recentList?.reloadRecents()
        sideMenu?.favoriteList?.reloadFavorites()
    }

    override fun onDismiss() {
    }
}
