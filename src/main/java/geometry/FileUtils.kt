/*
 * Provides file-system helpers for recursive deletion, emptying a directory, size totals and a
 * SHA-256 hex digest of a file. The delete and size helpers recurse through listFiles and skip any
 * directory whose listing returns null.
 */
package geometry

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

object FileUtils {

    /**
     * Deletes everything inside the directory but keeps the directory itself; a plain file is left
     * untouched.
     */
    fun clearDirectory(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory) {
            fileOrDirectory.listFiles()?.forEach { subFile ->
                deleteRecursively(subFile)
            }
        }
    }

    fun deleteRecursively(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory) {
            fileOrDirectory.listFiles()?.forEach { subFile ->
                deleteRecursively(subFile)
            }
        }
        // Children are removed first because a directory can only be deleted once it is empty; the
        // result of delete is ignored.
        fileOrDirectory.delete()
    }

    fun fileSha256(path: String):  String? {
        var sha256: String? = null
        var fis: FileInputStream? = null
        try {
            fis = FileInputStream(path)
            val buff = ByteArray(1024)
            var len = 0
            val md = MessageDigest.getInstance("SHA-256")
            while (len != -1) {
                len = fis.read(buff)
                if (len > 0) {
                    md.update(buff, 0, len)
                }
            }
            val digest = md.digest()
            var hex = ""
            for (b in digest) {
                // Adding 0x100 forces three hex digits, so dropping the first one leaves a
                // zero-padded pair. Byte 0x0a gives "10a", which becomes "0a"; byte −1 masks to
                // 255 and gives "1ff", which becomes "ff".
                hex += Integer.toString((b.toInt() and 0xff) + 0x100, 16).substring(1)
            }
            // Any failure, such as a missing file, leaves this unassigned, so the method returns
            // null.
            sha256 = hex
        } catch (e: Exception) {

        } finally {
            try {
                fis?.close()
            } catch (e: Exception) {

            }
        }
        return sha256
    }

    /**
     * A missing directory counts as 0, and only file lengths are added, so directories contribute
     * nothing themselves.
     */
    fun directorySize(dir: File): Long {
        var size: Long = 0

        if (dir.exists()) {
            dir.listFiles()?.let { files ->
                for (i in files.indices) {

                    if (files[i].isDirectory) {
                        size += directorySize(files[i])
                    } else {
                        size += files[i].length()
                    }
                }
            }
        }
        return size
    }

    fun pathSize(path: String): Long {
        val file = File(path)

        // A regular file reports its own length; a directory reports the total of its contents.
        return if (file.isFile) {
            file.length()
        } else if (file.exists()) {
            directorySize(file)
        } else 0
    }
}
