/*
 * Turns content, file and document Uris into paths of readable local files. getFilePath picks a
 * strategy by scheme and authority: a path carried by the Uri, a path rebuilt from the document
 * id, a MediaStore DATA column read through queryDataPath, or a copy of the content into the app
 * cache made by copyUriToCache or copyUriToFile. Copies get their files from FileFactory and their
 * extensions from the provider's display name or from getImageExtension and getPdfExtension.
 * copyWithProgress streams the bytes and reports totals to an optional CancelableTask.
 */
package app.compat

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import app.drawing.model.StoragePaths
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

object UriFileUtils {
    /**
     * Copies in 32 KiB chunks and closes neither stream; closing is left to the caller. The
     * counter passes 256 on the 257th chunk, so the cumulative byte total is reported and
     * cancellation checked about every 8,421,376 bytes, and a smaller copy never reaches a check.
     * On cancel it returns at once, leaving the output partly written.
     */
    fun copyWithProgress(input: InputStream, output: FileOutputStream, task: CancelableTask?) {
        val bytes = ByteArray(32_768)
        var bytesRead = input.read(bytes)
        var total = 0L
        var chunkCount = 0
        while (bytesRead >= 0) {
            output.write(bytes, 0, bytesRead)
            total += bytesRead
            bytesRead = input.read(bytes)
            // Check for cancellation and report progress every 256 chunks
            if (++chunkCount > 256) {
                if (task?.isCanceled() == true) return
                task?.setProgress(total)
                chunkCount = 0
            }
        }
    }
    /**
     * Returns the DATA column of the first row, or null when there is no row or anything throws,
     * including the null assertion on a null uri; the cursor is closed in every case.
     */
    private fun queryDataPath(
        activity: Activity,
        uri: Uri?,
        selection: String?,
        selectionArgs: Array<String>?
    ): String? {
        var cursor: Cursor? = null
        try {
            val col = arrayOf(MediaStore.MediaColumns.DATA)
            cursor = activity.contentResolver.query(uri!!, col, selection, selectionArgs, null)
            if (cursor != null && cursor.moveToFirst()) {
                val columnIndex =
                    cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
                return cursor.getString(columnIndex)
            }
        } catch (ignored: Exception) {
        } finally {
            cursor?.close()
        }
        return null
    }

    /*
     * Get Image Extension
     */
    fun getImageExtension(uriImage: Uri): String {
        var srcExt: String? = null
        try {
            val mime = uriImage.path
            if (mime != null) {
                if (mime.indexOf(".", 6) != -1) srcExt = mime.substring(
                    mime.indexOf(
                        ".",
                        6
                    ) + 1
                )
            }
        } catch (ignored: Exception) {
        }
        var extension = srcExt
        if (extension.isNullOrEmpty()) extension = "jpg" //setting default extension to jpg
        return ".$extension"
    }

    /*
     * Load File
     */
    private fun copyUriToCache(activity: Activity, uri: Uri): String? {
        var fileName: String
        var fileExtension: String = getImageExtension(uri)
        var fileNameWithoutExt: String? = null
        // The cursor is closed once the name has been read.
        val returnCursor = activity.contentResolver.query(uri, null, null, null, null, null)
        // Take the name and extension from the display name in the first row
        try {
        if (returnCursor != null && returnCursor.moveToFirst()) {
            val nameIndex =
                returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val name = returnCursor.getString(nameIndex)!!
            fileName = name.substringAfterLast("/")
            if (name.contains(".")) fileNameWithoutExt = fileName.substringBeforeLast(".")
            fileExtension = ".${fileName.substringAfterLast(".")}"
        } else {
            val lastSegment = uri.lastPathSegment
            if (lastSegment != null) {
                fileName = lastSegment.substringAfterLast("/")
                fileExtension = ".${fileName.substringAfterLast(".")}"
                fileNameWithoutExt = fileName.substringBeforeLast(".")
            }
        }
        } finally { returnCursor?.close() }
        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null
        try {
            inputStream = activity.contentResolver.openInputStream(uri)
            val file = FileFactory.createImageFile(
                activity.cacheDir,
                fileExtension
            )
            // The input must be closed here, because the outer catch blocks close the streams only
            // when an exception occurs.
            if (file == null) {
                try { inputStream?.close() } catch (ignored: IOException) {}
                return null
            }
            outputStream = FileOutputStream(file)
            var contentCopied = false
            inputStream?.let { it.copyTo(outputStream, 4096); contentCopied = true }
            try { inputStream?.close() } catch (ignored: IOException) {}
            outputStream.close()

            return if (contentCopied) file.path else null
        } catch (ex: IOException) {
            try { inputStream?.close() } catch (ignored: IOException) {}
            try { outputStream?.close() } catch (ignored: IOException) {}
        } catch (ex: Throwable) {
            try { inputStream?.close() } catch (ignored: IOException) {}
            try { outputStream?.close() } catch (ignored: IOException) {}
            throw ex
        }
        return null
    }

    /**
     * Copies the content into cacheDir under a chosen base name and returns the path, or null on
     * failure or cancellation; fileExt comes without its dot. The extension starts as the guess
     * from getPdfExtension; when fileName is null, the display name supplies the base name.
     */
    fun copyUriToFile(
        context: Context,
        uri: Uri,
        fileName: String?,
        fileExt: String,
        task: CancelableTask?
    ): String? {
        var fileName = fileName
        val clipExt = ".$fileExt"
        var fileExtension: String? = getPdfExtension(uri) //setting default extension to pdf
        var fileNameWithoutExt: String? = fileName
        var inputStream: InputStream? = null
        var output: FileOutputStream? = null
        try {
            if (fileName == null) {
                val returnCursor = context.contentResolver.query(uri, null, null, null, null, null)
                try {
                if (returnCursor != null && returnCursor.moveToFirst()) {
                    val nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0) {
                        fileName = returnCursor.getString(nameIndex)
                        fileNameWithoutExt = if (!fileName.isNullOrEmpty() && fileName.contains("."))
                            fileName.substringAfterLast("/").substringBeforeLast(".") else fileName
                        // With fileExt "pdf", a Uri guess of ".pdf" is kept, while a guess of
                        // ".bin" with display name "Report.PDF" becomes ".PDF".
                        if (!fileExtension.equals(clipExt, true))
                            fileExtension = ".${fileName!!.substringAfterLast("/").substringAfterLast(".")}"
                    }
                } else {
                    val lastSegment: String? = uri.lastPathSegment
                    if (lastSegment != null) {
                        val ext = lastSegment.substringAfterLast("/").substringAfterLast(".")
                        // With no row, the last segment is used only if its extension equals
                        // fileExt, e.g. "doc.pdf" for "pdf"; otherwise the name stays null and
                        // createPdfFile uses its timestamp name.
                        if (ext.equals(fileExt, true)) {
                            fileExtension =
                                ".$ext"
                            fileNameWithoutExt = lastSegment.substringAfterLast("/").substringBeforeLast(".")

                        }
                    }
                }
                } finally { returnCursor?.close() }
            }
            inputStream = context.contentResolver.openInputStream(uri)
            FileFactory.createPdfFile(context.cacheDir, fileNameWithoutExt, fileExtension).let {
                if (it == null) {
                    try { inputStream?.close() } catch (ex: IOException) { task?.stop() }
                    return null
                }
                val outputStream = FileOutputStream(it)
                output = outputStream
                if (inputStream == null) {
                    try { outputStream.close() } catch (ex: IOException) { task?.stop() }
                    return null
                }
                // stop is also called on the close-failure and IOException paths, so a task can
                // receive stop more than once.
                task?.start()
                copyWithProgress(inputStream, outputStream, task)
                task?.stop()
                // Cancellation is read after stop. A canceled copy deletes its partial file and
                // returns null; otherwise the path is returned only if the output closed without
                // error.
                val canceled = task?.isCanceled() == true
                try { inputStream.close() } catch (ex: IOException) { task?.stop() }
                var closed = true
                try { outputStream.close() } catch (ex: IOException) { task?.stop(); closed = false }
                if (canceled) {
                    // Remove the partially copied file
                    try { if (it.exists()) it.delete() } catch (ex: Exception) {}
                    return null
                }
                return if (closed) it.path else null
            }
        } catch (ex: IOException) {
            task?.stop()
            try { inputStream?.close() } catch (e: IOException) { task?.stop() }
            try { output?.close() } catch (e: IOException) { task?.stop() }
        } catch (ex: Throwable) {
            try { inputStream?.close() } catch (e: IOException) { task?.stop() }
            try { output?.close() } catch (e: IOException) { task?.stop() }
            throw ex
        }
        return null
    }
    /**
     * Parses the path the same way as getImageExtension but defaults to ".pdf"; copyUriToFile uses
     * the result as its first guess.
     */
    fun getPdfExtension(uriPdf: Uri): String {
        var srcExt: String? = null
        val fileExt = "pdf"
        try {
            val mime = uriPdf.path
            if (mime != null) {
                if (mime.indexOf(".", 6) != -1) srcExt = mime.substring(
                    mime.indexOf(
                        ".",
                        6
                    ) + 1
                )
            }
        } catch (ignored: Exception) {
        }
        var extension = srcExt
        if (extension.isNullOrEmpty()) extension = fileExt
        return ".$extension"
    }

    /**
     * Returns a local path for uri, trying sources that need no copy before copying into the
     * cache. Non-document content Uris, file Uris and document Uris from the external-storage,
     * downloads and media providers each have their own branch. A null or unknown scheme, and most
     * branches that find no path, end in copyUriToCache.
     */
    fun getFilePath(context: Activity, uri: Uri): String? {
        var selection: String?
        var selectionArgs: Array<String>?
        var selection1: String?
        var selectionArgs1: Array<String>?

        // uri.scheme can be content://, file:// or null
        if (uri.scheme != null && "content".equals(uri.scheme, ignoreCase = true) && !DocumentsContract.isDocumentUri(context, uri)) {
            // For this authority the last path segment is returned as the path; only a null
            // segment leads to a cache copy.
            if ("com.google.android.apps.photos.content" == uri.authority) return uri.lastPathSegment
                ?: copyUriToCache(context, uri)
            // When a DATA path exists, the content is still copied into the camera folder under
            // StoragePaths.userCachePath, keeping the source extension ("photo.jpg" yields
            // ".jpg"). The raw DATA path is returned only when the copy's file or input stream
            // cannot be had.
            val path = queryDataPath(context, uri, null, null)
            if (path != null) {
                val imageName = path.substringAfterLast("/").substringAfterLast(".")
                val savePath = String.format(
                    "%s/%s", StoragePaths.userCachePath, "camera"
                )
                val dir = File(savePath)
                if (!dir.exists()) dir.mkdirs()
                val image = FileFactory.createImageFile(dir, ".$imageName")
                val inputStream: InputStream? = context.contentResolver.openInputStream(uri)
                if (image != null) {
                    val fos = image.outputStream()
                    if (inputStream != null) {
                        // Both streams are closed once the copy is done.
                        inputStream.use { fos.use { copyWithProgress(inputStream, fos, null) } }
                        return image.absolutePath
                    }
                    fos.close()
                }
                inputStream?.close()
                return path
            }
            return copyUriToCache(context, uri)
        } else if (!DocumentsContract.isDocumentUri(context, uri)) {
            // uri.scheme is non-null on this branch only if it is not a content uri; a null scheme
            // falls through to the cache copy below.
            if ("file".equals(uri.scheme, ignoreCase = true)) return uri.path ?: copyUriToCache(context, uri)
        } else {
            // ExternalStorageProvider
            if ("com.android.externalstorage.documents" == uri.authority) {
                val docId = DocumentsContract.getDocumentId(uri)
                val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                // "primary:Download/a.pdf" gives the external storage directory plus
                // "/Download/a.pdf", and "primary" alone gives that directory with a trailing
                // slash. Another volume, such as "ABCD-1234:docs/x", is tried as
                // "storage/ABCD-1234/docs/x", then as "/storage/sdcard/docs/x" if the first does
                // not exist; the second path is returned without being checked.
                val type = split[0]
                return if ("primary".equals(type, ignoreCase = true)) {
                    if (split.size > 1) Environment.getExternalStorageDirectory()
                        .toString() + "/" + split[1] else Environment.getExternalStorageDirectory()
                        .toString() + "/"
                } else {
                    var filePath = "storage/" + docId.replace(":", "/")
                    if (!File(filePath).exists()) filePath = "/storage/sdcard/" + split[1]
                    filePath
                }
                // DownloadsProvider
            } else if ("com.android.providers.downloads.documents" == uri.authority) {
                // A named download is looked for in the public Download folder. If it is not
                // there, a name whose extension contains "pdf" in any case goes through
                // copyUriToFile under that name and anything else through copyUriToCache; a null
                // from the PDF copy also falls back to copyUriToCache.
                val projection: Array<String> = arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)
                // Query the _display_name of the downloaded item
                val cursor: Cursor? = context.contentResolver.query(uri, projection, null, null, null)
                var fileName: String? = null
                try {
                    // Gets the name
                    if (cursor != null && cursor.moveToFirst()) {
                        val index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                        fileName = cursor.getString(index)
                    }
                } finally { cursor?.close() }
                if (fileName != null) {
                    var filePath: String? =
                        Environment.getExternalStorageDirectory().toString() + "/Download/" + fileName
                    if (!File(filePath!!).exists()) {
                        // Not in the Download folder: copy the content into the cache
                        filePath = if (fileName.substringAfterLast("/").substringAfterLast(".")
                                .contains("pdf", ignoreCase = true)
                        ) copyUriToFile(context, uri, fileName.substringAfterLast("/"), "pdf", null)
                        else copyUriToCache(context, uri)
                    }
                    return filePath ?: copyUriToCache(context, uri)
                }
                else {
                // getting the id (Primary Key of the column _ID)
                val id = DocumentsContract.getDocumentId(uri)
                val contentUri: Uri = Uri.parse("content://downloads/public_downloads")
                val readyUri: Uri = ContentUris.withAppendedId(contentUri, id.toLong())
                val path = queryDataPath(context, readyUri, null, null)
                // Use the data path only if the file exists
                if (path != null && File(path).exists()) return path
            }
            } else if ("com.android.providers.media.documents" == uri.authority) { // MediaProvider
                val docId = DocumentsContract.getDocumentId(uri)
                val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                // "image:42" selects the images table and queries _id=42. An unknown type skips
                // the query and falls through to the cache copy, and a query with no DATA value
                // also ends in a cache copy.
                val type = split[0]
                val contentUri: Uri? = when (type) {
                    "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    else -> null
                }
                selection = "_id=?"
                selectionArgs = arrayOf(split[1])
                if (contentUri != null) {
                    selection1 = selection
                    selectionArgs1 = selectionArgs
                    return queryDataPath(context, contentUri, selection1, selectionArgs1)
                        ?: copyUriToCache(context, uri)
                }
            }
        }
        return copyUriToCache(context, uri)
    }

    /**
     * The display name from the provider gives the base name, and progress and cancellation go
     * through task.
     */
    fun copyPdfFromUri(context: Context, uri: Uri, task: CancelableTask?): String? =
        copyUriToFile(context, uri, null, "pdf", task)

}
