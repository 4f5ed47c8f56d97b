package app.belradex

import app.fileimport.FileImportCallback

/** The receiver of images picked for a panel is the import flow's callback. */
typealias ImageProviderListener = FileImportCallback
