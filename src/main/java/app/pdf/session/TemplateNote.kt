/*
 * Holds a template's entry name and its size in bytes.
 */
package app.pdf.session

data class TemplateNote(
    val filePath: String,
    val fileLength: Long,
)
