/*
 * Reacts only to the panel being hidden, asking the container's action listener to delete its
 * documentKeys.
 */
package com.belvirix.flexcilnote.activities

import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationContainerMain
import app.listener.SlideStatusListener

class NavigationCallbackAdapter(
    private val navigationContainer: PDFFilesNavigationContainerMain?
) : SlideStatusListener {
    override fun onSlideStart() {}
    override fun onSlideEnd() {}
    override fun onShown() {}
    override fun onHidden() {
        // A null container or listener makes this do nothing.
        navigationContainer?.navigationActionListener?.deleteItems(navigationContainer.documentKeys)
    }
    override fun onDimmed() {}
}
