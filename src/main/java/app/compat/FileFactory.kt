/*
 * Creates an empty file with a timestamp or given name in a directory, defaulting to DCIM/Camera
 * on shared external storage, and returns it for the caller to write into. Both creators build the
 * name, make the directory, reject any name whose canonical path leaves that directory via
 * isInsideDir, then create the file; any IOException gives null.
 */
package app.compat

import android.os.Environment
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FileFactory {
    /**
     * fileExt must carry its dot, since it is appended as is; names look like
     * IMG_yyyyMMdd_HHmmssSSS.jpg, and if a file of that name already exists, createNewFile leaves
     * it and the same File is returned.
     */
    fun createImageFile(storageDir: File?, fileExt: String?): File? {
        val fileExtension = fileExt ?: ".jpg" //setting default extension
        return try {
            // Create an image file name
            val timeStamp = SimpleDateFormat(
                "yyyyMMdd_HHmmssSSS",
                Locale.getDefault()
            ).format(Date())
            val imageFileName = "IMG_" + timeStamp + fileExtension
            val dir = storageDir
                ?: File(
                    Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM
                    ), "Camera"
                )
            if (!dir.exists()) dir.mkdirs()
            val image = File(dir, imageFileName)
            if (!isInsideDir(dir, image)) return null
            image.createNewFile()
            image
        } catch (ex: IOException) {
            null
        }
    }

    fun createPdfFile(storageDir: File?, fileName: String?, fileExt: String?): File? {
        val fileExtension = fileExt ?: ".pdf" //setting default extension
        return try {
            val pdfFileName = fileName?.let { "${it}${fileExtension}" } ?: run {
                // Create a pdf file name
                val timeStamp = SimpleDateFormat(
                    "yyyyMMdd_HHmmssSSS",
                    Locale.getDefault()
                ).format(Date())
                "PDF_" + timeStamp + fileExtension
            }
            val dir = storageDir ?: File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"
            )
            if (!dir.exists()) dir.mkdirs()
            val pdf = File(dir, pdfFileName)
            if (!isInsideDir(dir, pdf)) return null
            pdf.createNewFile()
            pdf
        } catch (ex: IOException) {
            null
        }
    }

    /**
     * The appended separator stops /cache2 from passing for /cache, and trimming first keeps the
     * root "/" from becoming "//". A name "../x.pdf" in /data/cache resolves to /data/x.pdf, which
     * lacks the prefix "/data/cache/", so the caller returns null.
     */
    private fun isInsideDir(dir: File, file: File): Boolean {
        val base = dir.canonicalFile.path.trimEnd(File.separatorChar) + File.separator
        return file.canonicalFile.path.startsWith(base)
    }
}
