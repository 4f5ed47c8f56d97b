/*
 * Starts moving the chosen pages of one document. It creates a new file name, runs startup
 * initialization and reads the linked-handwriting setting. It then hands the file key, the page
 * keys and an AudioItemSettingCallback built from the constructor fields and the new name to
 * DocumentManager.movePages.
 */
package app.braronor.callbacks

import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationContainerMain
import app.document.core.DocumentManager
import app.fileitem.FileItem
import filename.FlexcilFilenameUtils
import app.pdf.settings.AppSettings
import app.annotation.AppStartupHelper

class FileMoveRunnable(val fileItem: FileItem, val cancelListener: ProcessorCancelClickListener,
					   val container: PDFFilesNavigationContainerMain, val fileItemKey: String,
					   val selectedPageKeys: List<String>, val editable: Boolean) : Runnable {
	override fun run () {
		val fileName = FlexcilFilenameUtils.createFileName()
		AppStartupHelper.initialize()
		// The setting is inverted, so when linked handwriting is included this flag is false.
		val excludeLinkedHandwrite = !AppSettings.isIncludeLinkedHandwrite()
		DocumentManager.movePages(fileItemKey, selectedPageKeys, excludeLinkedHandwrite,
				AudioItemSettingCallback(fileItem, cancelListener, container, fileName, selectedPageKeys, editable))
	}
}
