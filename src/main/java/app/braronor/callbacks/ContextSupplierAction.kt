/*
 * Builds a LazyServices from the navigation container's context each time it is invoked, so
 * callers get it on demand.
 */
package app.braronor.callbacks

import app.restore2.LazyServices
import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationContainerMain

internal class ContextSupplierAction(
    private val navContainer: PDFFilesNavigationContainerMain
) : Function0<LazyServices> {
    override fun invoke(): LazyServices = LazyServices(navContainer.context)
}
