/*
 * Runs thumbnail and file-save work on a Handler's looper. Each queue method wraps its arguments
 * in a task object and posts it as a Message, and handleMessage picks the work by the object's
 * type rather than by msg.what. Thumbnail loads jump to the front of the queue. A save whose kind
 * already has a queued message is parked in one of four ArrayMaps, where a newer task for the same
 * key replaces the older one. After each handled message, handleMessage re-sends the first parked
 * task of every map whose kind has no message waiting. Page images, annotation layers named
 * <pageKey>_a and combined document thumbnails are written through FileStorage.helper, and the
 * active and busy flags are read and set around this work.
 */
package save

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.os.Looper
import android.os.Message
import android.util.ArrayMap
import android.util.Log
import android.util.Size
import android.util.SizeF
import android.view.View
import android.widget.ImageView
import app.document.core.BitmapCache
import app.document.core.DocumentManager
import app.drawing.model.StoragePaths
import app.fileitem.FileItem
import app.pagestore.PageCacheManager
import app.pdf.session.FileHelper
import app.pdf.session.CacheRegistry
import app.pdf.session.PdfDocumentSession
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage
import com.belvirix.flexcilnote.writingView.belradex.navgations.AnnotatedThumbnailImageView
import com.google.gson.Gson
import geometry.FileStorage
import geometry.ViewUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.StringWriter
import java.io.Writer

/**
 * Work runs on whatever Looper is passed in, so every task here executes one at a time on that
 * looper's thread.
 */
class FileTaskHandler(looper: Looper) : android.os.Handler(looper) {

    /**
     * Gates delivery: a loaded bitmap is set on its view, and a cached-image save reports to its
     * callback, only while this is true.
     */
    var active = false

    /**
     * Set to true just before each task's work and back to false when that work returns normally;
     * an exception thrown by the work leaves it true.
     */
    var busy = false

    companion object {
        /**
         * Message codes for obtainMessage and hasMessages. handleMessage dispatches on the
         * object's type, so these codes only tell whether a task of a given kind is already
         * queued.
         */
        private const val THUMBNAIL_LOAD_TO_VIEW_TASK = 1
        private const val SAVE_OBJECT_TO_FILE_TASK = 2
        const val SAVE_ATTACHMENT_THUMBNAILS_TASK = 3
        private const val SAVE_PDF_THUMBNAIL_FILE_TASK = 4
        private const val SAVE_PDF_THUMBNAIL_FROM_CACHED_IMAGE_TASK = 5

        /**
         * Fits a size into a 600 by 600 box with ViewUtils.fitSize, then truncates both float
         * sides toward zero, so a fitted width of 337.8 becomes 337.
         */
        fun fitThumbnailSize(size: Size): Size {
            val maxWidth = 600f
            val maxHeight = 600f
            val fitted = ViewUtils.fitSize(size, SizeF(maxWidth, maxHeight))
            val width = fitted.width
            val height = fitted.height
            return Size(width.toInt(), height.toInt())
        }

        fun thumbnailSizeOf(bitmap: Bitmap): Size {
            return fitThumbnailSize(Size(bitmap.width, bitmap.height))
        }

        /**
         * Flattens up to four annotation layers into one image and writes it as <pageKey>_a under
         * userCachePath/Documents/<documentKey>, the same path loadThumbnail checks before seeding
         * a page cache.
         */
        fun saveAnnotationThumbnails(task: AnnotationThumbnailsSaveFileTask) {
            var size: Size? = null
            var mainCanvas: Canvas? = null
            var combinedBitmap: Bitmap? = null

            // The first non-null layer, in the order main, top, middle, bottom, sets the output
            // size from its own dimensions and becomes the base as a scaled copy; every later
            // layer is stretched over the whole base. With main null and a 1200 by 900 top layer,
            // for example, the base is top scaled to thumbnailSizeOf(top), and middle and bottom
            // are drawn over it.
            val mainBitmap = task.mainBitmap
            if (mainBitmap != null) {
                size = thumbnailSizeOf(mainBitmap)
                combinedBitmap = Bitmap.createScaledBitmap(mainBitmap, size.width, size.height, true)
                mainCanvas = Canvas(combinedBitmap)
            }
            val topBitmap = task.topBitmap
            if (topBitmap != null) {
                if (size == null) {
                    size = thumbnailSizeOf(topBitmap)
                }
                val src = Rect(0, 0, topBitmap.width, topBitmap.height)
                val dst = Rect(0, 0, size.width, size.height)
                if (mainCanvas != null) {
                    mainCanvas.drawBitmap(topBitmap, src, dst, SaveManager.paint)
                } else {
                    combinedBitmap = Bitmap.createScaledBitmap(topBitmap, size.width, size.height, true)
                    mainCanvas = Canvas(combinedBitmap)
                }
            }
            val middleBitmap = task.middleBitmap
            if (middleBitmap != null) {
                if (size == null) {
                    size = thumbnailSizeOf(middleBitmap)
                }
                val src = Rect(0, 0, middleBitmap.width, middleBitmap.height)
                val dst = Rect(0, 0, size.width, size.height)
                if (mainCanvas != null) {
                    mainCanvas.drawBitmap(middleBitmap, src, dst, SaveManager.paint)
                } else {
                    combinedBitmap = Bitmap.createScaledBitmap(middleBitmap, size.width, size.height, true)
                    mainCanvas = Canvas(combinedBitmap)
                }
            }
            val bottomBitmap = task.bottomBitmap
            if (bottomBitmap != null) {
                if (size == null) {
                    size = thumbnailSizeOf(bottomBitmap)
                }
                val src = Rect(0, 0, bottomBitmap.width, bottomBitmap.height)
                val dst = Rect(0, 0, size.width, size.height)
                if (mainCanvas != null) {
                    mainCanvas.drawBitmap(bottomBitmap, src, dst, SaveManager.paint)
                } else {
                    // Bottom is the last layer, so when it becomes the base it needs no canvas:
                    // nothing is drawn after it.
                    combinedBitmap = Bitmap.createScaledBitmap(bottomBitmap, size.width, size.height, true)
                }
            }

            val folder = StoragePaths.userCachePath
            val documentFolderPath = String.format("%s/%s", folder, "Documents")
            val docFolder = String.format("%s/%s", documentFolderPath, task.documentKey)

            // The document folder is created before saving so that saveBitmap has a directory to
            // write into.
            val file = File(docFolder)
            if (!file.exists()) {
                file.mkdirs()
            }
            try {
                val filePath = FileStorage.helper.joinPath(docFolder, task.pageKey + "_a")
                // With no layers at all, any earlier annotation file is deleted, so the page no
                // longer carries an old overlay.
                if (combinedBitmap == null) {
                    File(filePath).delete()
                } else {
                    // PNG is lossless, so the quality argument 90 does not change the image.
                    FileStorage.helper.saveBitmap(combinedBitmap, filePath, Bitmap.CompressFormat.PNG, 90)
                }
            } catch (e: Exception) {
                // Errors are printed and swallowed here, so handleMessage still calls onSuccess
                // after a failed write.
                e.printStackTrace()
            }
        }

        /**
         * Writes a page bitmap as a quality-100 JPEG to task.filePath and calls task.onSaved only
         * when the write threw nothing. A null bitmap, or one with a zero side, writes nothing and
         * skips the callback.
         */
        fun savePdfThumbnail(task: PDFThumbnailSaveFileTask) {
            val bitmap = task.bitmap ?: return

            val width = bitmap.width
            val height = bitmap.height
            if (width > 0 && height > 0) {
                val file = File(task.filePath)
                var outputStream: OutputStream? = null
                val saved = try {
                    outputStream = FileOutputStream(file)
                    // The Boolean returned by compress is not checked, so saved reflects only
                    // whether an exception was thrown.
                    bitmap.compress(
                        Bitmap.CompressFormat.JPEG,
                        100,
                        outputStream
                    )
                    true
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                } finally {
                    // The stream is closed in finally, so the file handle is released on both
                    // success and failure.
                    if (outputStream != null) {
                        try {
                            outputStream.close()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                }
                if (saved) {
                    task.onSaved()
                }
            }
        }

        /**
         * Builds the document's cover thumbnail at documentThumbnailPath from the first page. The
         * page's annotation layer (<pageKey>_a in documentFolderPath) is drawn over it when that
         * file exists. Returns false only when no page image can be found or made; the
         * blank-canvas path returns true once its save call returns.
         */
        fun saveFromCachedImages(task: PDFThumbnailSaveFromCachedImagesTask): Boolean {
            val documentKey = task.documentKey
            val thumbnailPath = StoragePaths.documentThumbnailPath(documentKey)
            val documentFolderPath = StoragePaths.documentFolderPath(documentKey)
            val pagekey = task.pageKey
            val combinePath = FileStorage.helper.joinPath(documentFolderPath, pagekey + "_a")
            val file = File(combinePath)
            // A blank page has no page image, so the thumbnail starts as an opaque white canvas
            // (all four argb components 1) sized by fitThumbnailSize from task.size.
            return if (task.blankCanvas) {
                val newSize = fitThumbnailSize(task.size)
                val thumbnail = Bitmap.createBitmap(newSize.width, newSize.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(thumbnail)
                val color: Int = Color.argb(1f, 1f, 1f, 1f)
                canvas.drawColor(color)

                if (file.exists()) {
                    // The annotation layer is stretched to the full canvas, whatever its own
                    // dimensions.
                    val bitmap = BitmapFactory.decodeFile(combinePath)
                    val rect = Rect(0, 0, bitmap.width, bitmap.height)
                    val rect2 = Rect(0, 0, newSize.width, newSize.height)
                    canvas.drawBitmap(bitmap, rect, rect2, SaveManager.paint)
                }
                // (100 * 0.9).toInt() is 90.
                FileStorage.helper.saveBitmap(
                    thumbnail,
                    thumbnailPath,
                    Bitmap.CompressFormat.PNG,
                    (100 * 0.9).toInt()
                )
                true

            } else {
                val pageImagePath = FileStorage.helper.joinPath(StoragePaths.documentFolderPath(documentKey), pagekey)
                // The editor draws its pages without storing them, so a page no thumbnail load has
                // stored yet is drawn and stored here as loadThumbnail stores it.
                if (!File(pageImagePath).exists()) {
                    // savePdfThumbnail runs inline here, not through the queue, so a successful
                    // write is already on disk at the next check.
                    DocumentManager.getDocumentByKey(documentKey)?.getPageThumbnail(pagekey)?.let { savePdfThumbnail(PDFThumbnailSaveFileTask(pageImagePath, it) {}) }
                }
                // A file that is still missing means the document or its page thumbnail was
                // unavailable. The caller gets false, which handleMessage reports as onFailure
                // while active.
                if (!File(pageImagePath).exists()) {
                    return false
                }
                var pageImage = BitmapFactory.decodeFile(pageImagePath)
                // The value from CacheRegistry.getPageScale is passed to BitmapCache.rotateBitmap
                // as the rotation whenever it is non-zero.
                val rotation = CacheRegistry.getPageScale(documentKey, pagekey)
                // Either way a mutable ARGB_8888 copy is made, because a Canvas can only draw into
                // a mutable bitmap and BitmapFactory decodes immutable ones by default.
                val thumbnail = if (0.0f != rotation) {
                    BitmapCache.rotateBitmap(pageImage, rotation).copy(Bitmap.Config.ARGB_8888, true)
                } else {
                    pageImage.copy(Bitmap.Config.ARGB_8888, true)
                }
                // The annotation layer is scaled to the thumbnail's exact width and height before
                // drawing.
                if (file.exists()) {
                    val canvas = Canvas(thumbnail)
                    val annotationBitmap = BitmapFactory.decodeFile(combinePath)
                    val src = Rect(0, 0, annotationBitmap.width, annotationBitmap.height)
                    canvas.drawBitmap(
                        annotationBitmap,
                        src,
                        Rect(0, 0, thumbnail.width, thumbnail.height),
                        SaveManager.paint
                    )
                    FileStorage.helper.saveBitmap(
                        thumbnail,
                        thumbnailPath,
                        Bitmap.CompressFormat.PNG,
                        (100 * 0.9).toInt()
                    )
                } else {
                    // Rotation is applied here too, since this branch saves pageImage rather than
                    // the rotated copy.
                    if (0.0f != rotation) {
                        pageImage = BitmapCache.rotateBitmap(pageImage, rotation)
                    }
                    FileStorage.helper.saveBitmap(
                        pageImage,
                        thumbnailPath,
                        Bitmap.CompressFormat.PNG,
                        (100 * 0.9).toInt()
                    )
                }
                true
            }
        }

        /**
         * Serializes content with the given Gson into memory first, so disk is untouched when
         * serialization throws or yields an empty string. With backupFirst, the JSON goes to
         * <path>_back, and the real file is overwritten only after that backup exists with a
         * non-zero length, which leaves the previous file as it was if the backup could not be
         * written. Errors are printed, not rethrown.
         */
        @Throws(Exception::class)
        fun saveJsonFile(path: String, gson: Gson, backupFirst: Boolean, content: Any?) {
            val stringWriter = StringWriter()
            var outputStreamWriter: Writer? = null
            try {
                gson.toJson(content, stringWriter)
                stringWriter.flush()
                stringWriter.close()
                val buffer = stringWriter.toString()
                if (buffer.length <= 0) {
                    return
                }
                if (backupFirst) {
                    val backupPath = String.format("%s_back", path)
                    val backupWriter = FileStorage.helper.createWriter(backupPath)
                    try {
                        backupWriter.write(buffer)
                        backupWriter.flush()
                    } finally {
                        backupWriter.close()
                    }
                    val backupFile = File(backupPath)
                    if ((!backupFile.exists() || backupFile.length() <= 0)) {
                        return
                    }
                    outputStreamWriter = FileStorage.helper.createWriter(path)
                    outputStreamWriter.write(buffer)
                } else {
                    outputStreamWriter = FileStorage.helper.createWriter(path)
                    outputStreamWriter.write(buffer)
                }
                outputStreamWriter.flush()
                outputStreamWriter.close()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    // Closing again in finally covers the paths where an exception skipped the
                    // close above.
                    outputStreamWriter?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Thumbnail loads are posted at the front of the queue, so they run before saves already
     * waiting. view2 is the callback asked to render the page when the load returns no bitmap.
     */
    fun loadThumbnailToView(
        docKey: String,
        pageKey: String,
        view: View,
        view2: BitmapCallback?
    ) {
        obtainMessage(THUMBNAIL_LOAD_TO_VIEW_TASK, ThumbnailLoadToViewTask(docKey, pageKey, view, view2)).also { sendMessageAtFrontOfQueue(it) }
    }

    /**
     * Parked tasks, one per key, waiting until no message of their kind is queued: page image
     * saves keyed by file path, cover saves by document key, annotation saves, and JSON saves by
     * file path. The queue methods need not run on the looper thread, so each map is locked on
     * itself.
     */
    val pendingPageSaves = ArrayMap<String, PDFThumbnailSaveFileTask>()
    val pendingCachedSaves = ArrayMap<String, PDFThumbnailSaveFromCachedImagesTask>()
    val pendingAnnotationSaves = ArrayMap<String, AnnotationThumbnailsSaveFileTask>()
    val pendingJsonSaves = ArrayMap<String, SaveJsonFileTask>()

    /**
     * Queues a cover thumbnail rebuild from the document's first page. A document that is not
     * found, uses a cover, or has no pages queues nothing.
     */
    fun queueCachedThumbnailSave(documentKey: String) {
        val fileItem: FileItem =
            DocumentManager.findDocument(documentKey) ?: return
        val documentInfo = fileItem.document
        if (documentInfo != null && documentInfo.useCover) {
            // Skip saving cached thumbnail if document uses a cover
            return
        }
        // An open session from CacheRegistry is reused; otherwise a new PdfDocumentSession is
        // built from the file item to read the pages and the first page size.
        val session: PdfDocumentSession =
            CacheRegistry.documentCache[documentKey] ?: PdfDocumentSession(fileItem)
        val pages = session.pages
        // Use first page
        val documentPage: DocumentPage? = pages?.let { it.firstOrNull() }
        if (documentPage != null) {
            val key = documentPage.pageKey
            // A page without an attachment page gets a blank canvas
            val isBlankCanvas = documentPage.attachmentPage == null
            // Index 0 matches the first page chosen above. Its float sides are truncated, so 595.3
            // by 841.9 becomes 595 by 841.
            val pageSize = session.getPageSize(0)
            val size = Size(pageSize.width.toInt(), pageSize.height.toInt())
            val task = PDFThumbnailSaveFromCachedImagesTask(
                documentKey,
                key,
                isBlankCanvas,
                size,
                CachedSaveCallback(fileItem)
            )
            // While a cached-image save message is already queued, the task is parked in
            // pendingCachedSaves keyed by document key, so a newer request for the same document
            // replaces the older one. This map is drained in handleMessage.
            if (hasMessages(SAVE_PDF_THUMBNAIL_FROM_CACHED_IMAGE_TASK)) {
                synchronized(this.pendingCachedSaves) {
                    if (this.pendingCachedSaves.containsKey(task.documentKey)) {
                        Log.d(
                            "pdf thumbnailsaveFromCached",
                            String.format("cancel Task docKey: %s", task.documentKey)
                        )
                        this.pendingCachedSaves.remove(task.documentKey)
                    }
                    this.pendingCachedSaves.put(task.documentKey, task)
                }
            } else {
                sendMessage(obtainMessage(SAVE_PDF_THUMBNAIL_FROM_CACHED_IMAGE_TASK, task))
            }
        }
    }


    /**
     * Callback for cover saves: a successful save updates the file item's modified date, and a
     * failure does nothing.
     */
    private class CachedSaveCallback(private val didSaveThumbnail: FileItem) : SaveCallback {
        override fun onSuccess() {
            didSaveThumbnail.updateModifiedDate()
        }

        override fun onFailure() {
        }
    }

    /**
     * Queues a page image save. While a message of this kind is queued, the task is parked in
     * pendingPageSaves by file path, and put replaces any earlier task for that path, so only the
     * newest bitmap for it waits.
     */
    fun queuePdfThumbnailSave(filePath: String, bitmap: Bitmap?, resultCallback: () -> Unit) {
        val task = PDFThumbnailSaveFileTask(filePath, bitmap, resultCallback)
        if (hasMessages(SAVE_PDF_THUMBNAIL_FILE_TASK)) {
            synchronized(this.pendingPageSaves) {
                if (this.pendingPageSaves.containsKey(task.filePath)) {
                    Log.d(
                        "pdf thumbnailsave",
                        String.format("cancel Task pagekey: %s", task.filePath)
                    )
                    this.pendingAnnotationSaves.remove(task.filePath)
                }
                this.pendingPageSaves.put(task.filePath, task)
            }
            return
        }
        sendMessage(obtainMessage(SAVE_PDF_THUMBNAIL_FILE_TASK, task))
    }



    /**
     * Queues one JSON save per result, in list order; an empty list does nothing.
     */
    fun queueJsonSaves(saveJsonInfos: java.util.ArrayList<ObjectLoadResult>) {
        if (saveJsonInfos.isEmpty()) {
            return
        }

        for (i in 0 until saveJsonInfos.size) {
            val item = saveJsonInfos[i] as ObjectLoadResult
            val task =
                SaveJsonFileTask(item.filePath, item.gson, item.useSafeSave, item.data)
            // A JSON save for a path already pending replaces the earlier one, so only the latest
            // content per file is written; a save with no queued message of this kind and none
            // pending for its path jumps to the front of the queue.
            if (hasMessages(SAVE_OBJECT_TO_FILE_TASK) ||
                synchronized(this.pendingJsonSaves) { pendingJsonSaves.containsKey(task.filePath) }) {
                synchronized(this.pendingJsonSaves) {
                    if (pendingJsonSaves.containsKey(task.filePath)) {
                        Log.d(
                            "save to Json",
                            String.format("cancel Task file: %s", task.filePath)
                        )
                        pendingJsonSaves.remove(task.filePath)
                    }
                    pendingJsonSaves.put(task.filePath, task)
                }
            } else {
                sendMessageAtFrontOfQueue(
                    obtainMessage(
                        SAVE_OBJECT_TO_FILE_TASK,
                        task
                    )
                )
            }
        }
    }

    /**
     * Produces the bitmap for one page's thumbnail view on the handler thread. A cached file named
     * pageKey under userCachePath/Documents/<docKey> is preferred and, when the page-scale value
     * is non-zero, is returned rotated at once. Without that file, a white canvas is made for a
     * page with no attachment file, or else the session renders the page. A bitmap made this way
     * is queued for saving to the cache file and may seed the page cache's thumbnail. Null sends
     * the caller to its load callback.
     */
    fun loadThumbnail(task: ThumbnailLoadToViewTask): Bitmap? {
        val pageKey = task.pageKey
        val view = task.view
        // A view now bound to another page gets null, so this load sets no image on it.
        if (view is AnnotatedThumbnailImageView) {
            val shownPageKey = view.thumbnailPageKey
            if (shownPageKey != null && shownPageKey != pageKey) {
                return null
            }
        }

        val docKey = task.documentKey
        val thumbnailFolderPath = String.format("%s/%s", StoragePaths.userCachePath, "Documents")
        val thumbnailDir = String.format("%s/%s", thumbnailFolderPath, docKey)

        val cacheDir = File(thumbnailDir)

        // The folder is created here so that the queued save can write the cache file later.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }

        var bitmap: Bitmap? = null

        val thumbnailFilePath = FileStorage.helper.joinPath(thumbnailDir, pageKey)

        if (File(thumbnailFilePath).exists()) {
            bitmap = FileStorage.helper.limitBitmapSize(BitmapFactory.decodeFile(thumbnailFilePath))
        }
        if (bitmap == null ) {
            // getOrNull turns an index outside the page list into a null page rather than an
            // exception.
            val sessionItem = DocumentManager.getDocumentByKey(docKey)
            val page = sessionItem?.pages?.let { sessionItems ->
                sessionItems.getOrNull(sessionItem.getPageIndex(pageKey))
            }

            val attachmentPage = page?.attachmentPage
            val attachmentFileEntry = attachmentPage?.file
            val pdfWrapper = attachmentFileEntry?.let { attachmentFileEntry ->
                FileHelper.getAttachment(attachmentFileEntry)
            }

            // A found document whose page has no attachment file, or a blank one, gets a blank
            // canvas. This includes a page key missing from the list, since page is then null.
            val shouldCreateBlankCanvas = sessionItem != null  &&
                    (attachmentFileEntry == null || attachmentFileEntry.isBlank())

            if (shouldCreateBlankCanvas) {
                val size: Size
                // The canvas follows the page frame, fitted by FileStorage.helper.fitSize with a
                // 2048 limit; without page info it falls back to 600 by 600.
                val pdfPageInfoItem = sessionItem?.getPageByKey(pageKey)
                if (pdfPageInfoItem != null) {
                    size = FileStorage.helper.fitSize(
                        Size(
                            (pdfPageInfoItem.frame.width).toInt() , (pdfPageInfoItem.frame.height).toInt()
                        ),
                        Size(
                            2048,
                            2048
                        ),
                        2048
                    )
                } else {
                    size = Size(600, 600)
                }
                val bitmap2 = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
                Canvas(bitmap2).drawColor(Color.argb(1.0f, 1.0f, 1.0f, 1.0f))
                bitmap = bitmap2
            }
            else {
                // If the attachment cannot be resolved yet, the document's attachments are loaded
                // and this same load is posted again at the front of the queue. The looper thread
                // sleeps 300 ms, and the null return makes handleMessage ask the load callback to
                // render.
                if (pdfWrapper == null && sessionItem != null) {
                    FileHelper.loadAttachments(sessionItem)
                    // Re-queue the load while the document is being prepared
                    loadThumbnailToView(docKey, pageKey, view, task.loadCallback)
                    Thread.sleep(300)
                    return null
                }
                // While FileHelper.loading is set, no render is attempted and bitmap stays null.
                if (!FileHelper.loading) {

                    if (sessionItem != null) {
                            bitmap = sessionItem.getPageThumbnail(pageKey)
                    }
                }

            }
            // A newly made bitmap is queued to be written to the cache file, so later loads read
            // it from disk.
            if (bitmap != null) {
                queuePdfThumbnailSave(thumbnailFilePath, bitmap) {}
                val pageCache = PageCacheManager.getPageCache(docKey, pageKey)
                // The page cache is touched only when it holds images and no annotation layer file
                // exists yet for the page. DocTabUpdateRunnable then runs inline on this thread,
                // not posted.
                if (pageCache != null && pageCache.objectStore.images.isNotEmpty()
                    && !File(
                        FileStorage.helper.joinPath(
                            thumbnailDir,
                            "${pageKey}_a"
                        )
                    ).exists()
                ) {
                    // Load drawings if not already
                    if (pageCache.needsLoad) {
                        pageCache.ensureDrawingsLoaded(pageKey)
                    }
                    // Update thumbnail with bitmap
                    if (!pageCache.hasThumbnail()) {
                        val size =
                            SizeF(bitmap.width.toFloat(), bitmap.height.toFloat())

                        pageCache.updateThumbnail(bitmap, size, RectF())
                    }

                    DocTabUpdateRunnable(null, pageCache).run()
                }
            }

        } else {
            // A cached file is rotated by the page-scale value and returned right away, skipping
            // the save and page-cache steps below.
            val rotation =
                CacheRegistry.getPageScale(docKey, pageKey)
            if (0.0f != rotation) {
                return BitmapCache.rotateBitmap(bitmap, rotation)
            }

        }
        // Reached both with a newly made bitmap and with a cached file whose page-scale value is
        // zero; in the second case the loaded image is queued to be written back to the same path.
        if (bitmap != null) {
            queuePdfThumbnailSave(
                thumbnailFilePath,
                bitmap
            ) {}
            val pageCache = PageCacheManager.getPageCache(docKey, pageKey)
            // Same page-cache seeding as above, with the _a path built by String.format instead of
            // joinPath.
            if (pageCache != null && pageCache.objectStore.images.isNotEmpty()
                && !File(String.format(
                        "%s/%s",
                        thumbnailDir,
                        pageKey + "_a"
                    )).exists()
            ) {
                if (pageCache.needsLoad) {
                    pageCache.ensureDrawingsLoaded(pageKey)
                }
                if (!pageCache.hasThumbnail()) {
                    pageCache.updateThumbnail(
                        bitmap,
                        SizeF(
                            bitmap.width.toFloat(),
                            bitmap.height.toFloat()
                        ), RectF()
                    )
                }
                DocTabUpdateRunnable(null, pageCache).run()
            }

        }
        return bitmap
    }

    /**
     * Runs one task chosen by the type of msg.obj; any other object does nothing. Then it re-sends
     * parked tasks in the order JSON, annotation, page image, cover. Each task's exceptions are
     * caught and printed inside its branch, so the re-send step after the when block is still
     * reached.
     */
    override fun handleMessage(msg: Message) {
        val obj = msg.obj
        when (obj) {
            is ThumbnailLoadToViewTask -> {

                try {
                    this.busy = true
                    val bitmap = loadThumbnail(
                        obj
                    )
                    this.busy = false
                    // A page with no thumbnail to load is rendered by the caller.
                    if (bitmap == null) ViewLoadCallback(obj, this).invoke()
                    // The bitmap is set only while the handler is active and a bitmap was loaded,
                    // and on the view's own thread via post, since this handler may run on a
                    // background looper.
                    if (this.active && bitmap != null) {
                        // The page's annotation layer (<pageKey>_a), when saved, is drawn over
                        // the page image.
                        obj.view.post {
                            (obj.view as? ImageView)?.setImageBitmap(BitmapCache.overlayStoredThumb(obj.documentKey, obj.pageKey, bitmap))
                        }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            is AnnotationThumbnailsSaveFileTask -> {
                try {
                    this.busy = true
                    saveAnnotationThumbnails(obj)
                    this.busy = false
                    val saveCallback = obj.resultCallback
                    saveCallback?.onSuccess()
                    SaveManager.progressCallback?.onDone()

                } catch (e: Exception) {
                    e.printStackTrace()
                    // onFailure runs only for exceptions that escape saveAnnotationThumbnails;
                    // write errors inside it are swallowed there.
                    obj.resultCallback?.onFailure()

                }
            }

            is SaveJsonFileTask -> {
                try {
                    this.busy = true
                    FileTaskHandler.saveJsonFile(
                        obj.filePath,
                        obj.gson,
                        obj.backupFirst,
                        obj.content
                    )
                    this.busy = false
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            is PDFThumbnailSaveFromCachedImagesTask -> {
                try {
                    this.busy = true
                    val saveresult = saveFromCachedImages(
                        obj
                    )
                    this.busy = false
                    // The result is reported only while active; when inactive it is dropped, so a
                    // cover save then leaves the modified date unchanged.
                    if (this.active) {
                        if (saveresult) {
                            obj.resultCallback?.onSuccess()
                        } else {
                            obj.resultCallback?.onFailure()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            is PDFThumbnailSaveFileTask -> {
                try {
                    this.busy = true
                    // progressCallback.onStart is signalled before the write begins.
                    SaveManager.progressCallback?.onStart()
                    savePdfThumbnail(obj)
                    this.busy = false
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // Process remaining queue
        synchronized(this.pendingJsonSaves) {
            // A parked task is re-sent only when no message of its kind is waiting, and only the
            // first key of each map per handled message. A backlog therefore drains by at most one
            // entry per map for each processed message.
            if (!this.pendingJsonSaves.isEmpty() && !hasMessages(SAVE_OBJECT_TO_FILE_TASK)) {
                val docKeyItem = this.pendingJsonSaves.keys.firstOrNull() as String? ?: return
                val docKeyItemvalue = this.pendingJsonSaves.get(docKeyItem) ?: return
                this.pendingJsonSaves.remove(docKeyItem)
                // This re-send goes to the back of the queue, while queueJsonSaves posts a save
                // that finds nothing queued or parked to the front.
                sendMessage(obtainMessage(SAVE_OBJECT_TO_FILE_TASK, docKeyItemvalue))
            }
        }
        synchronized(this.pendingAnnotationSaves) {
            if (!this.pendingAnnotationSaves.isEmpty() && !hasMessages(SAVE_ATTACHMENT_THUMBNAILS_TASK)) {
                val firstKey = this.pendingAnnotationSaves.keys.firstOrNull() as String? ?: return
                val firstValue = this.pendingAnnotationSaves.get(firstKey) ?: return
                this.pendingAnnotationSaves.remove(firstKey)
                sendMessage(obtainMessage(SAVE_ATTACHMENT_THUMBNAILS_TASK, firstValue))
            }
        }
        synchronized(this.pendingPageSaves) {
            if (!this.pendingPageSaves.isEmpty() && !hasMessages(SAVE_PDF_THUMBNAIL_FILE_TASK)) {
                val keyElement = this.pendingPageSaves.keys.firstOrNull() as String? ?: return
                val value = this.pendingPageSaves.get(keyElement) ?: return
                this.pendingPageSaves.remove(keyElement)
                sendMessage(obtainMessage(SAVE_PDF_THUMBNAIL_FILE_TASK, value))
            }
        }
        synchronized(this.pendingCachedSaves) {
            if (!this.pendingCachedSaves.isEmpty() && !hasMessages(SAVE_PDF_THUMBNAIL_FROM_CACHED_IMAGE_TASK)) {
                val cachedKey = this.pendingCachedSaves.keys.firstOrNull() as String? ?: return
                val cachedValue = this.pendingCachedSaves.get(cachedKey) ?: return
                this.pendingCachedSaves.remove(cachedKey)
                sendMessage(obtainMessage(SAVE_PDF_THUMBNAIL_FROM_CACHED_IMAGE_TASK, cachedValue))
            }
        }
    }

    /**
     * One JSON write: the destination, the serializer, whether to go through the _back copy first,
     * and the object to serialize.
     */
    class SaveJsonFileTask(
        val filePath: String,
        val gson: Gson,
        val backupFirst: Boolean,
        val content: Any?,
    )

    /**
     * One thumbnail load: the page to show, the view that receives the bitmap, and the callback
     * asked to render when the load yields null.
     */
    class ThumbnailLoadToViewTask(
        val documentKey: String,
        val pageKey: String,
        val view: View,
        val loadCallback: BitmapCallback?
    )

    /**
     * Passes the page key of a thumbnail task to its load callback.
     */
    private class ViewLoadCallback(
        private val task: ThumbnailLoadToViewTask,
        private val handler: FileTaskHandler
    ) : Function0<Unit> {
        override fun invoke() {
            // A ThumbnailCallback bound to this handler is passed with the page key in the render
            // request.
            task.loadCallback?.requestRender(task.pageKey, ThumbnailCallback(handler))
        }
    }

    /**
     * One cover rebuild request. blankCanvas picks the white-canvas path in saveFromCachedImages,
     * and size is the first page size before fitting.
     */
    class PDFThumbnailSaveFromCachedImagesTask(
        val documentKey: String,
        val pageKey: String,
        val blankCanvas: Boolean,
        val size: Size,
        val resultCallback: SaveCallback?,
    )

    /**
     * Annotation layers to flatten for one page. Any of the four may be null, and when all are
     * null the saved layer is deleted.
     */
    class AnnotationThumbnailsSaveFileTask(
        val documentKey: String,
        val pageKey: String,
        val mainBitmap: Bitmap?,
        val topBitmap: Bitmap?,
        val middleBitmap: Bitmap?,
        val bottomBitmap: Bitmap?,
        val resultCallback: SaveCallback?,
    )

    /**
     * One page image write. onSaved runs on the handler thread after a write that threw nothing.
     */
    class PDFThumbnailSaveFileTask(
        val filePath: String,
        val bitmap: Bitmap?,
        val onSaved: () -> Unit,
    )
}
