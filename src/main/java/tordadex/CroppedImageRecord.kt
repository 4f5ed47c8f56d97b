/*
 * Stores a cropped bitmap together with its crop rectangle for a document key and image key under
 * the user cache path, and reads the pair back. The bitmap is saved to
 * "<cache>/Documents/<docKey>/croppedImages/<imageKey>" and the PageRect as JSON beside it with a
 * ".crop" suffix. load returns a record only when both files exist and parse; any missing or
 * unreadable part yields null. Save and load both build Gson to handle only @Expose fields, so the
 * two sides agree on the format.
 */
package tordadex

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.drawing.model.StoragePaths
import app.drawing2.PageRect
import com.google.gson.GsonBuilder
import geometry.FileStorage
import java.io.File
import java.io.FileReader

class CroppedImageRecord(
    _cropRatio: PageRect,
    _croppedBitmap: Bitmap
) {
    val cropRatio: PageRect = _cropRatio
    val croppedBitmap: Bitmap = _croppedBitmap

    fun save(docKey: String, imageKey: String) {
        // Directories are created before writing; the result of mkdirs is not checked.
        val rootDir = File(CroppedImageFiles.getDocumentsRoot())
        if (!rootDir.exists()) {
            rootDir.mkdirs()
        }

        val documentDir = File(CroppedImageFiles.getDocumentDir(docKey))
        if (!documentDir.exists()) {
            documentDir.mkdirs()
        }

        val imagePath = androidx.activity.ValueUtils.formatChecked(
            arrayOf<Any>(CroppedImageFiles.getDocumentDir(docKey), imageKey),
            2, "%s/%s", "format(...)"
        )

        // The crop JSON is written only after saveBitmap reports success, so a failed bitmap save
        // writes no new .crop file.
        if (ImageCache.saveBitmap(croppedBitmap, imagePath)) {
            val cropPath = androidx.activity.ValueUtils.formatChecked(
                arrayOf<Any>(CroppedImageFiles.getDocumentDir(docKey), imageKey),
                2, "%s/%s.crop", "format(...)"
            )
            val gsonBuilder = GsonBuilder()
            gsonBuilder.excludeFieldsWithoutExposeAnnotation()
            val gson = gsonBuilder.create()
            try {
                // The writer is opened from FileStorage's base directory with cropPath and closed
                // in the finally block. Any failure is only printed, so callers cannot tell that
                // the JSON was not written.
                val openWriter = FileStorage.BitmapDecoder.openWriter(
                    FileStorage.getBaseDirectory(),
                    cropPath
                )
                try {
                    gson.toJson(cropRatio, openWriter)
                    openWriter.flush()
                } finally {
                    openWriter.close()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    object CroppedImageFiles {

        /**
         * For docKey "abc" this gives "<cache>/Documents/abc/croppedImages", and the image and
         * .crop files sit directly inside it.
         */
        fun getDocumentDir(docKey: String): String {
            return androidx.activity.ValueUtils.formatChecked(
                arrayOf<Any>(getDocumentsRoot(), docKey, "croppedImages"),
                3, "%s/%s/%s", "format(...)"
            )
        }

        fun getDocumentsRoot(): String {
            val userCachePath = StoragePaths.userCachePath
            return androidx.activity.ValueUtils.formatChecked(
                arrayOf<Any>(userCachePath, "Documents"),
                2, "%s/%s", "format(...)"
            )
        }

        fun load(docKey: String, imageKey: String): CroppedImageRecord? {
            val imagePath = androidx.activity.ValueUtils.formatChecked(
                arrayOf<Any>(getDocumentDir(docKey), imageKey),
                2, "%s/%s", "format(...)"
            )
            // A missing image file or one BitmapFactory cannot decode ends the load with null
            // before the crop file is read.
            if (!androidx.activity.ActivityUtils.fileExists(imagePath)) {
                return null
            }
            val bitmap = BitmapFactory.decodeFile(imagePath) ?: return null
            val cropPath = androidx.activity.ValueUtils.formatChecked(
                arrayOf<Any>(getDocumentDir(docKey), imageKey),
                2, "%s/%s.crop", "format(...)"
            )
            val gsonBuilder = GsonBuilder()
            gsonBuilder.excludeFieldsWithoutExposeAnnotation()
            val gson = gsonBuilder.create()
            val cropFile = File(cropPath)
            // isFile is already false for a missing path, so either failed check returns null.
            if (!cropFile.isFile || !cropFile.exists()) {
                return null
            }
            val fileReader = FileReader(cropPath)
            try {
                // Malformed JSON is caught and turns into null, and the reader is closed in every
                // case.
                val cropRatio = gson.fromJson<PageRect>(
                    fileReader, PageRect::class.java
                ) as PageRect
                return CroppedImageRecord(cropRatio, bitmap)
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            } finally {
                fileReader.close()
            }
        }
    }
}
