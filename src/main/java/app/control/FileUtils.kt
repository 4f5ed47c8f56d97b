package app.control

import android.util.Log
import java.io.File
import java.io.IOException

/**
 * File copies of the document store. Each call names its caller in [tag] so that a failed copy
 * can be traced in the log.
 */
object FileUtils {
    private const val TAG = "FileUtils"

    /**
     * Copies one file to [dstPath], making the target's folders. Returns false when the source is
     * missing, when the target exists and [overwrite] is false, or when the copy fails.
     */
    @JvmStatic
    fun copyFile(srcPath: String, dstPath: String, tag: String, overwrite: Boolean): Boolean {
        val src = File(srcPath)
        if (!src.isFile) {
            Log.w(TAG, "$tag: no file at $srcPath")
            return false
        }
        val dst = File(dstPath)
        if (dst.exists() && !overwrite) return false
        return try {
            src.copyTo(dst, overwrite = true)
            true
        } catch (e: IOException) {
            Log.w(TAG, "$tag: copy to $dstPath failed", e)
            false
        }
    }

    /** Copies a note's template or attachment file at [srcPath] to [dstPath], as [copyFile] does. */
    @JvmStatic
    fun copyAttachment(srcPath: String, dstPath: String, tag: String, overwrite: Boolean): Boolean =
        copyFile(srcPath, dstPath, tag, overwrite)

    /**
     * Copies the folder [srcPath] with everything in it to [dstPath]. Existing files are kept
     * unless [overwrite]; returns false when the source is no folder or a copy fails.
     */
    @JvmStatic
    fun copyDirectory(srcPath: String, dstPath: String, tag: String, overwrite: Boolean): Boolean {
        val src = File(srcPath)
        if (!src.isDirectory) {
            Log.w(TAG, "$tag: no folder at $srcPath")
            return false
        }
        return try {
            src.copyRecursively(File(dstPath), overwrite) { _, e ->
                if (e is FileAlreadyExistsException) OnErrorAction.SKIP else throw e
            }
        } catch (e: IOException) {
            Log.w(TAG, "$tag: copy to $dstPath failed", e)
            false
        }
    }
}
