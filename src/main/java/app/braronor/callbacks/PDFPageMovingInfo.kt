/*
 * Holds the source file key, which may be null, and the selected page keys.
 */
package app.braronor.callbacks

data class PDFPageMovingInfo(val fileItemKey: String?, val selectedPageKeys: List<String>)
