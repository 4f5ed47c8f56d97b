/*
 * Pairs a title string resource with an optional list of help items.
 */
package app.help

data class VideoHelpSection(
    val titleTextRes: Int,
    val helpItems: List<Any>?
)
