package files

import java.io.File

/** Folder helpers under the names the premium import calls them by. */
object DirectoryUtils {
    /** Deletes [dir] with everything in it; false when some part could not be removed. */
    fun deleteRecursively(dir: File): Boolean = dir.deleteRecursively()
}
