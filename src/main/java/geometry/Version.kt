/*
 * Parses a dotted "major.minor.patch" string. Missing parts become 0, extra parts are ignored, and
 * a non-numeric part throws NumberFormatException.
 */
package geometry

class Version(
    val major: Int,
    val minor: Int,
    val patch: Int
) {
    object Parser {
        fun parse(strVersion: String): Version {
            val parts = strVersion.split(".")

            val major = parts.getOrNull(0)?.toInt() ?: 0
            val minor = parts.getOrNull(1)?.toInt() ?: 0
            val patch = parts.getOrNull(2)?.toInt() ?: 0

            return Version(major, minor, patch)
        }
    }
}
