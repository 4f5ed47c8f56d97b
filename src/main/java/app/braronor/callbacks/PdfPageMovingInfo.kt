package app.braronor.callbacks

/** Pages dragged in the page navigator: the file item they come from and their page keys. */
class PdfPageMovingInfo(val fileItemKey: String?, val selectedPageKeys: List<String>)
