package app.document.core

import java.io.File

/**
 * Pairs a file with its parent key; parentKey may be null.
 */
data class RestoreInfo(
    val parentKey: String?,
    val fileItem: File
) {
    /** The backup file first, as the premium import builds it. */
    constructor(file: File, parentKey: String?) : this(parentKey, file)

    val file: File get() = fileItem
}
