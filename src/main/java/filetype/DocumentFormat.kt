package filetype

import geometry.Version

/**
 * The document format versions this build can read.
 */
object DocumentFormat {
    /** The version every save stamps into a document's info (see DocumentInfo.saveInfo). */
    const val CURRENT_VERSION = "0.0.5"

    /**
     * True for documents saved with this format version or an older one. A document without a
     * version stamp predates versioning and is read too; an unreadable stamp is not.
     */
    fun isSupportedVersion(version: String?): Boolean {
        if (version.isNullOrEmpty()) return true
        val parsed = try {
            Version.Parser.parse(version)
        } catch (e: NumberFormatException) {
            return false
        }
        val current = Version.Parser.parse(CURRENT_VERSION)
        if (parsed.major != current.major) return parsed.major < current.major
        if (parsed.minor != current.minor) return parsed.minor < current.minor
        return parsed.patch <= current.patch
    }
}
