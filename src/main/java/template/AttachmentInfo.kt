package template

/**
 * One entry of a document's template.info: the page template [key] and the attachment (PDF) it
 * is drawn from, with the model version it was written by.
 */
class AttachmentInfo(val key: String, val attachmentKey: String, val version: String = "0.0.5") {
    // The names the page copy reads them by: the source attachment a template came from, and the
    // file it was copied to in this document.
    val sourceKey: String get() = key
    val fileName: String get() = attachmentKey
}
