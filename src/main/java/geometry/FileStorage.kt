/*
 * Gathers the app's file and bitmap helpers: joining paths, measuring and deleting files, copying
 * assets and files, opening writers, and capping, rotating and saving images. The outer object
 * holds no state of its own. Its fields all refer to the nested BitmapDecoder object, and its
 * functions forward to it under several names, so callers reach the same code whichever name they
 * use. Paths are plain strings joined with "/" and rooted in StoragePaths locations. Bitmaps read
 * by decodeOrientedBitmap or written by saveBitmap first pass through limitBitmapSize, which caps
 * each side at 2048 pixels.
 */
package geometry

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.media.ExifInterface
import android.util.Size
import android.widget.Toast
import app.drawing.model.StoragePaths
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentInfo
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException

object FileStorage {
@JvmField
val helper = BitmapDecoder

    /** The helper under the other names the settings classes pass it by. */
    @JvmField val rootDir = BitmapDecoder
    @JvmField val instance = BitmapDecoder
    @JvmField val bitmapDecoder = BitmapDecoder
    /** The helper as the colour stores fetch it. */
    @JvmStatic fun getBaseDirectory(): BitmapDecoder = BitmapDecoder

    /** The shrinker's static form of [BitmapDecoder.createWriter]: the helper comes first. */
    @JvmStatic fun createWriter(decoder: BitmapDecoder, filePath: String): FileWriter = decoder.createWriter(filePath)

    // Shorthands callers use for the helper's path join and writer.
    fun resolvePath(basePath: String, subPath: String): String = BitmapDecoder.joinPath(basePath, subPath)
    fun getFullPath(basePath: String, subPath: String): String = BitmapDecoder.joinPath(basePath, subPath)
    fun joinPath(basePath: String, subPath: String): String = BitmapDecoder.joinPath(basePath, subPath)
    /** The file extension of [path]; see [BitmapDecoder.trimPathSuffix]. */
    fun getExtension(path: String): String = BitmapDecoder.trimPathSuffix(path)

    fun openWriter(filePath: String): FileWriter = BitmapDecoder.createWriter(filePath)

    /** A decoded thumbnail, shrunk when a side is over the bitmap size limit. */
    fun prepareBitmap(bitmap: android.graphics.Bitmap?): android.graphics.Bitmap? = BitmapDecoder.limitBitmapSize(bitmap)

    /**
     * Needs no helper argument, unlike the two-argument overload above; both end in
     * BitmapDecoder.createWriter.
     */
    @JvmStatic fun createWriter(filePath: String): FileWriter = BitmapDecoder.createWriter(filePath)

    /**
     * Copies an asset once (an existing target is kept); null when the files can't be opened or
     * copied.
     */
    fun copyAsset(context: Context, assetDir: String, fileName: String, targetDir: String?, targetPath: String?): String? =
        BitmapDecoder.copyTemplateFromAssets(context, assetDir, fileName, targetDir, targetPath)

    // The sticker store's names for the same file helpers.
    fun getStreamWriter(filePath: String): FileWriter = BitmapDecoder.createWriter(filePath)
    fun copyFileFromAssets(context: Context, assetDir: String, fileName: String, targetDir: String?, targetPath: String?): String? =
        copyAsset(context, assetDir, fileName, targetDir, targetPath)
    fun getPath(basePath: String, subPath: String): String = BitmapDecoder.joinPath(basePath, subPath)
    /**
     * Returns false when the source is missing or the byte copy fails; errors while opening the
     * streams come back as an IOException.
     */
    fun copyFile(srcFilePath: String, destFilePath: String): Boolean = BitmapDecoder.copyFile(srcFilePath, destFilePath)

    /**
     * Keeps no fields. Each function works only from its arguments, the file system and
     * StoragePaths locations, so the calls need no particular order.
     */
    object BitmapDecoder {
        /** Static form of [createWriter] with the helper passed first, as Java callers use it. */
        @JvmStatic fun openWriter(decoder: BitmapDecoder, filePath: String): FileWriter = decoder.createWriter(filePath)
        
        // A null path counts as not broken. A folder with no regular pages.index file is broken.
        // Otherwise the folder is broken only when the sibling backup index exists and is empty.
        fun isBackupBroken(path : String?) : Boolean {
            path ?: return false
            val indexPath = joinPath(path, "pages.index")
            if(!File(indexPath).let { it.isFile and it.exists() })
                return true

            // For path "/x" this checks "/x/pages.index_back"; a missing backup file or a
            // non-empty one leaves the folder not broken.
            return File("%s_back".format(indexPath)).run { exists() and (length() == 0L) }
        }
        
        /** [name] under the folder [basePath], as the premium import names its paths. */
        fun getAbsolutePath(basePath: String, name: String): String = joinPath(basePath, name)

        /** Empties the restore staging folder, as after a premium restore. */
        fun clear() = clearRestoreBackup()

        fun clearRestoreBackup() : Unit {
            // Only this fixed folder under the user cache is removed; a missing folder is left
            // alone.
            val srcDirPath = "${StoragePaths.userCachePath}/restore/flexcilbackup"
            File(srcDirPath).also { srcDir ->
                if(srcDir.exists())
                    srcDir.deleteRecursively()
            }
        }
        
        // Picks the largest unit that keeps the value under 1024: 500 gives "500 BYTE", 1536 gives
        // "1.50 KB", and 1048576 gives "1.00 MB", because 1048576 / 1024 = 1024.0 fails the KB
        // test.
        fun formatFileSize(
            byteSize: Long
        ): String {
            val size = 1024.0;
            when {
                byteSize < size ->
                    return "%d BYTE".format(byteSize)
                // Dividing a Long by the Double 1024.0 gives a Double, so the fraction survives
                // for the two-decimal format.
                byteSize / size < size -> {
                    return "%.2f KB".format(byteSize / size)
                }
                byteSize / size / size < size -> {
                    return "%.2f MB".format(byteSize / size / size)
                }
                else -> {
                    return "%.2f GB".format(
                        byteSize / size / size / size
                    )
                }
            }
        }


        // A missing file is skipped, and the result of delete is not checked.
        fun deleteFile(delFilePath: String) : Unit {
            val delFile = File(delFilePath)
            if(delFile.exists())
                delFile.delete()
        }

        // Returns a random UUID in its 36-character hyphenated form, upper-cased.
        fun getUpperCaseToken() : String {
            java.util.UUID.randomUUID().toString().run {
                return uppercase();
            }
        }

        // Copies the asset templateType/fileName out of the APK assets. When either override is
        // null, the file goes to StoragePaths.assetsPath/templateType/fileName. Otherwise
        // changePath is the folder to create and changeFileName is the full target path. Returns
        // the target's absolute path.
        fun copyTemplateFromAssets(
            context: Context,
            templateType : String,
            fileName: String,
            changePath : String?,
            changeFileName : String?
        ): String? {
            val filePath = "%s/%s".format(templateType, fileName)
            val path = if ((changePath == null) || (changeFileName == null)) {
                File(StoragePaths.assetsPath, templateType)
            } else {
                File(changePath)
            }

            val templateFile = if ((changePath == null) || (changeFileName == null)) {
                File(StoragePaths.assetsPath, filePath)
            } else {
                File(changeFileName)
            }

            try {
                if (!path.exists())
                    path.mkdirs();
                // An existing target is returned as it is, so a later change to the asset never
                // replaces a copy made earlier.
                if (!templateFile.exists()) {
                    val input = context.assets.open(filePath)
                    // If the output can't be opened, the asset stream is closed before the error
                    // goes on to the outer handler.
                    val output = try {
                        FileOutputStream(templateFile)
                    } catch (ex: Exception) {
                        input.close()
                        throw ex
                    }

                    try {
                        input.copyTo(output)
                    } catch (ex: Exception) {
                        output.close()
                        templateFile.delete()
                        // The partial file is removed, and the error is wrapped as an IOException
                        // so the outer catch turns it into the toast and a null result.
                        throw ex as? IOException ?: IOException(ex)
                    } finally {
                        input.close()
                        output.close()
                    }
                }
            } catch (ex: IOException) {

                // A toast is shown and null is returned only when creating, opening or copying the
                // files throws IOException.
                Toast.makeText(
                    context, if (templateType.contains("Belvirix Basic Stickers")) "Could not open Sticker files" else "Could not open template pdf files", 
                    Toast.LENGTH_SHORT
                ).show()

                return null;
            }
            return templateFile.getAbsolutePath();
        }

        fun joinPath(
            basePath: String,
            subPath: String
        ): String  {
            // Always inserts one "/" and does no clean-up: ("a/", "b") gives "a//b".
            return "%s/%s".format(basePath, subPath)
        }

        fun trimPathSuffix(
            fullPath: String
        ): String  {
            // Takes the text after the last "." of the last path segment: "dir/a.tar.gz" gives
            // "gz", and "dir/readme", which has no dot, gives the whole name "readme".
            return fullPath.substringAfterLast("/").substringAfterLast(".")
        }

        fun getLastModifiedOrNull(
            filePath: String
        ) : Long? {
            return File(filePath).let {
                if (it.exists()) it.lastModified() else null
            }
        }

        // A regular file gives its length. Anything else, such as a folder or a missing path, is
        // summed by getDirSize, so a missing path gives 0.
        fun getPathSize(path : String) : Long {
            val pathFile = File(path)
            if (pathFile.isFile)
                return pathFile.length()
            return getDirSize(pathFile)
        }

        // Adds up the lengths of all regular files under dir, recursing into subfolders. A folder
        // that can't be listed counts as 0.
        fun getDirSize(dir : File) : Long {
            if(!dir.exists())
                return 0
            var size : Long = 0
            val files = dir.listFiles()
                ?: return 0;
            for (file in files) {
                if (file.isFile) {
                    size += file.length()
                } else
                    size += getDirSize(file)
            }
            return size
        }

        fun readDocumentInfo(
            sharedId: String?
        ): DocumentInfo?  {
            // Loads StoragePaths.userFilesPath/Documents/<sharedId>/info. A null id, or any
            // exception while loading, gives null.
            if(sharedId == null)
                return null;
            return try {
                val docDirPath =
                    "%s/%s".format(StoragePaths.userFilesPath, "Documents")
                DocumentInfo.DocumentInfoLoader
                    .load(
                        joinPath(
                            joinPath(docDirPath, sharedId), "info"
                        )
                    )
            } catch (e: Exception) {
                null
            }
        }

        // If the file exists but isn't writable, its bytes are read, and it is deleted and
        // recreated with those bytes before a writer is opened on it. The writer opens in
        // overwrite mode, not append.
        fun createWriter(filePath: String): FileWriter {
            val file = File(filePath)
            return if (file.exists() && !file.canWrite()) {
                val buffer = file.inputStream().use { input ->
                    val bytes = ByteArray(file.length().toInt())
                    input.read(bytes)
                    bytes
                }

                // If the delete fails, nothing is recreated and the writer is opened on the
                // original file.
                if (file.delete()) {
                    file.createNewFile()
                    FileOutputStream(file).use { it.write(buffer) }
                }

                FileWriter(file)
            } else {
                FileWriter(filePath)
            }
        }

        // Uses the external cache when StoragePaths has one, otherwise the user cache.
        fun getShareDirectory() : String {
            return joinPath(
                (StoragePaths.externalCachePath ?: StoragePaths.userCachePath),
                "Share"
            )
        }

        // Returns fileName when the folder doesn't exist or doesn't list it. Otherwise it numbers
        // the last path segment: with "a.pdf" and "a(1).pdf" taken, the result is "a(2).pdf", and
        // a name without a dot becomes "a(1)".
        fun uniqueFileName(
            dir: String,
            fileName: String
        ): String {
            var unique = fileName
            var index = 1
            val dirFile = File(dir)
            if (dirFile.exists()) {
                dirFile.list()?.let {
                    // Try at most 256 numbered variants
                    while (it.contains(unique) && index <= 256) {
                        val name = fileName.substringAfterLast("/")
                        unique = if (name.contains(".")) "%s(%d).%s".format(
                            name.substringBeforeLast("."),
                            index++,
                            trimPathSuffix(fileName)
                        ) else "%s(%d)".format(name, index++)
                    }
                }
            }
            return unique
        }

        // Leaves a size that fits maxSize untouched. Otherwise it sets the longer side to
        // maxLength and scales the other side to keep the ratio, truncating: 4000x3000 gives
        // 2048x1536, and 1000x3000 gives 682x2048.
        fun fitSize(
            wantedSize: Size,
            maxSize: Size,
            maxLength: Int
        ): Size {
            var thumbWidth = wantedSize.width
            var thumbHeight = wantedSize.height
            if (thumbWidth <= maxSize.width && thumbHeight <= maxSize.height) {
                // Elerve kicsiebb ez ne erintse
                return wantedSize
            } else {
                val ratio: Float
                // Square sizes go to the else branch, so 3000x3000 becomes maxLength by maxLength.
                if (thumbWidth > thumbHeight) {
                    ratio = (thumbHeight.toFloat() / thumbWidth.toFloat())
                    thumbWidth = maxLength
                    thumbHeight = (thumbWidth * ratio).toInt()
                } else {
                    ratio = (thumbWidth.toFloat() / thumbHeight.toFloat())
                    thumbHeight = maxLength
                    thumbWidth = (thumbHeight * ratio).toInt()
                }
            }
            return Size(thumbWidth, thumbHeight)
        }

        fun limitBitmapSize(
            bitmap: Bitmap?
        ): Bitmap? {
            if(bitmap == null)
                return null;

            // A bitmap that already fits is returned as the same instance, not as a copy.
            if (isWithinSizeLimit(bitmap))
                return bitmap

            // Scale down to fit within 2048x2048
            val resultSize = fitSize(
                Size(bitmap.width, bitmap.height),
                Size(2048, 2048),
                2048
            )
            // The scaled image is drawn into a new ARGB_8888 bitmap. The input bitmap is neither
            // changed nor recycled.
            val resultBitmap = Bitmap.createBitmap(
                resultSize.width,
                resultSize.height,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(resultBitmap)
            val paint = Paint()
            canvas.drawBitmap(
                bitmap, Rect(0, 0, bitmap.width, bitmap.height),
                RectF(
                    0f, 0f,
                    resultSize.width.toFloat(),
                    resultSize.height.toFloat()
                ),
                paint
            )
            return resultBitmap
        }

        fun isWithinSizeLimit(
            bitmap: Bitmap
        ): Boolean= bitmap.width <= 2048 && bitmap.height <= 2048

        // Returns null when the file is missing or can't be decoded. The decoded image is capped
        // at 2048 per side before the EXIF orientation is applied.
        fun decodeOrientedBitmap(
            file: File
        ): Bitmap? {
            if(!file.exists())
                return null

            val bitmap = limitBitmapSize(
                BitmapFactory.decodeFile(file.absolutePath)
            ) ?: return null;

            // A file with no orientation tag reads as ORIENTATION_NORMAL and so maps to 0 degrees.
            val orientation = ExifInterface(file.absolutePath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )

            val degrees = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }

            // Unrotated images skip the matrix copy and are returned as capped.
            if (degrees == 0)
                return bitmap;

            val matrix = Matrix()
            matrix.preRotate(degrees.toFloat())
            val (targetWidth, targetHeight) =
                if (orientation == 90 ||
                    orientation == 270) {
                    Pair(bitmap.height, bitmap.width)
                } else {
                    Pair(bitmap.width, bitmap.height)
                }

            // Copies the region from the origin through the rotation matrix, with filtering on,
            // into a new bitmap.
            return Bitmap.createBitmap(
                bitmap, 0, 0,
                targetWidth, targetHeight,
                matrix, true
            )
        }

        // Any existing Share/Documents folder is deleted with all its contents before being
        // recreated empty, and the path is returned.
        fun createDocumentsDir() : String {
            joinPath(getShareDirectory(), "Documents")
                .let {
                    val docDir = File(it)
                    if(docDir.exists())
                        docDir.deleteRecursively()
                    docDir.mkdirs()
                    return it;
                }
        }
        // The image is capped at 2048x2048 before encoding. Any failure removes destPath and is
        // thrown to the caller.
        fun saveBitmap(
            bitmap: Bitmap,
            destPath: String,
            compressFormat: Bitmap.CompressFormat,
            quality: Int
        ) {

            val destFile = File(destPath);

            try {
                // limitBitmapSize only returns null for a null input, so the fallback keeps a
                // non-null bitmap here.
                val bmp = limitBitmapSize(bitmap) ?: bitmap;

                // use closes the stream whether compress succeeds or throws. A false result from
                // compress is turned into an IOException below.
                val written = destFile.outputStream()
                    .use { bmp.compress(compressFormat, quality, it) }
                if (!written)
                    throw IOException("Could not encode bitmap")
            } catch (ex: Exception) {
                destFile.delete()
                throw ex
            }
        }

        fun copyFile(
            srcFilePath: String,
            destFilePath: String
        ): Boolean {

            val srcFile = File(srcFilePath)
            if (!srcFile.exists())
                return false
            // A source and destination that match ignoring case count as already copied, so
            // nothing is copied.
            if (srcFilePath.equals(destFilePath, true))
                return true

            // The destination folder is the text before the last "/", and it is created when
            // missing.
            val destDirPath = destFilePath.substringBeforeLast("/")
            val destDir = File(destDirPath)
            val destFile = File(destFilePath)

            if (!destDir.exists()) {
                try {
                    destDir.mkdirs()
                } catch(ex: Exception) {
                    return false
                }
            }

            try {
                val input = srcFile.inputStream()

                val output = try {
                    // canWrite is false for a file that doesn't exist yet, so this creates it, or
                    // rebuilds an unwritable one, through createWriter.
                    if (!destFile.canWrite())  {
                        createWriter(destFilePath).close()
                    }
                    FileOutputStream(destFile)
                } catch (ex: Exception) {
                    input.close()
                    throw ex
                }

                // Errors during the byte copy make the method return false.
                try {
                    // A failed copy returns false. The finally block still closes both streams.
                    input.copyTo(output, DEFAULT_BUFFER_SIZE)
                } catch (ex: Exception) {
                    return false
                } finally {
                    input.close()
                    output.close()
                }
            } catch (ex: IOException) {
                // Failures while opening the streams are wrapped with a fixed message; copy errors
                // have already returned false above.
                throw IOException("Could not copy Files", ex)
            }

            return true
        }
    }

    /** A decoded page bitmap capped to the largest size saved ([BitmapDecoder.limitBitmapSize]). */
    fun normalizeBitmap(bitmap: Bitmap?): Bitmap? = BitmapDecoder.limitBitmapSize(bitmap)

    fun saveBitmap(bitmap: Bitmap, destPath: String, compressFormat: Bitmap.CompressFormat, quality: Int) =
        BitmapDecoder.saveBitmap(bitmap, destPath, compressFormat, quality)
}
