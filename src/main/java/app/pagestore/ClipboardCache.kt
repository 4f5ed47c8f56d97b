/*
 * Copies a selection of page annotations into a clipboard store and persists it under the user
 * cache clipboard folder. collectClipItems fills the inherited per-type maps and annotation list
 * with copies, writes image bitmaps out as PNG files, and accumulates one bounding rectangle into
 * clipState. saveClipboard then writes clipState as JSON and the stored objects via saveObjects,
 * so calling it after collectClipItems saves the collected selection. The companion builds
 * clipboard image paths and deletes the folder, while ClipUtils reads text, MIME types and bitmaps
 * from system clipboard data.
 */
package app.pagestore

import util.SaveType
import android.content.ClipData
import android.content.ClipDescription
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.net.Uri
import android.util.ArrayMap
import app.drawing.model.AnnotationType
import app.drawing.model.StoragePaths
import annotation.DrawingShape
import annotation.Shape
import annotation.ShapeInformation
import annotation.StickyNote
import annotation.TextBox
import annotation.TypedAnnotation
import annotation.TypedKey
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject
import com.google.gson.Gson
import tordadex.ImageCache
import geometry.FileStorage
import geometry.FileUtils
import java.io.File
import java.io.InputStream

class ClipboardCache(docKey: String,zoomScale:Float) :
    PageObjectStore(docKey) {
    /**
     * clipState carries the document key used to look up image bitmaps and receives the merged
     * selection bounds.
     */
    var clipState = EmailLoginPagerAdapter(docKey,zoomScale)
    /**
     * Returns a map from each original key to its copy's key. The entry is added as soon as the
     * copy succeeds, even if the object is then skipped by a failed cast, empty points or a
     * missing bitmap, and skipped objects do not reach annotations. Objects whose copy is not a
     * TypedAnnotation are dropped entirely.
     */
    fun collectClipItems(objs: ArrayList<TypedAnnotation>): ArrayMap<String, String> {
        // These hold the current object's extent and are reseeded from its first point before each
        // scan.
        var minX: Float = 0f
        var minY: Float = 0f
        var maxX: Float = 0f
        var maxY: Float = 0f
        // Stays null until the first object with an extent, so a selection with none leaves
        // clipState.bounds untouched.
        var mergedBounds: RectF? = null

        val keyMap: ArrayMap<String, String> = ArrayMap<String, String>()
        for (obj in objs) {
            val copied = obj.copy() as? TypedAnnotation
            copied ?: continue
            // String(toCharArray()) makes new String instances with the same text.
            keyMap[String(obj.key.toCharArray())] = String(copied.key.toCharArray())
            if (copied.type == AnnotationType.drawingBallPen.value || copied.type == AnnotationType.drawingHighlighter.value) {
                val stroke = copied as? Shape
                stroke ?: continue
                if (stroke.points.size <= 0) continue
                // Example: points (2,5) and (8,1) give minX 2, minY 1, maxX 8, maxY 5.
                minX = stroke.points.first().x
                minY = stroke.points.first().y
                maxX = stroke.points.first().x
                maxY = stroke.points.first().y
                for (p in stroke.points) {
                    if (minX > p.x) {
                        minX = p.x
                    }
                    if (minY > p.y) {
                        minY = p.y
                    }
                    if (maxX < p.x) {
                        maxX = p.x
                    }
                    if (maxY < p.y) {
                        maxY = p.y
                    }
                }
                // Grows the merged rectangle to cover this stroke; e.g. merged (0,3,6,4) with
                // stroke box (2,1,8,5) becomes (0,1,8,5).
                mergedBounds?.let { rect ->
                    if (rect.left > minX) rect.left = minX
                    if (rect.top > minY) rect.top = minY
                    if (rect.right < maxX) rect.right = maxX
                    if (rect.bottom < maxY) rect.bottom = maxY
                } ?: run {
                    mergedBounds = RectF(minX, minY, maxX, maxY)
                }
                drawings[stroke.key] = stroke
            } else if (copied.type == AnnotationType.shape.value) {
                val drawingShape = copied as? DrawingShape
                drawingShape ?: continue
                if (drawingShape.points.size <= 0) continue
                minX = drawingShape.points.first().x
                minY = drawingShape.points.first().y
                maxX = drawingShape.points.first().x
                maxY = drawingShape.points.first().y
                // The box is seeded from the first plain point but scanned over curvePoints when
                // present, otherwise over points.
                val pointsCopy = drawingShape.curvePoints ?: drawingShape.points
                for (p in pointsCopy) {
                    if (minX > p.x) {
                        minX = p.x
                    }
                    if (minY > p.y) {
                        minY = p.y
                    }
                    if (maxX < p.x) {
                        maxX = p.x
                    }
                    if (maxY < p.y) {
                        maxY = p.y
                    }
                }
                mergedBounds?.let { rect ->
                    if (rect.left > minX) rect.left = minX
                    if (rect.top > minY) rect.top = minY
                    if (rect.right < maxX) rect.right = maxX
                    if (rect.bottom < maxY) rect.bottom = maxY
                } ?: run {
                    mergedBounds = RectF(minX, minY, maxX, maxY)
                }
                shapes[drawingShape.key] = drawingShape
            } else if (copied.type == AnnotationType.masking.value) {
                val drawingShape = copied as? ShapeInformation
                drawingShape ?: continue
                if (drawingShape.points.size <= 0) continue
                minX = drawingShape.points.first().x
                minY = drawingShape.points.first().y
                maxX = drawingShape.points.first().x
                maxY = drawingShape.points.first().y
                for (p in drawingShape.points) {
                    if (minX > p.x) {
                        minX = p.x
                    }
                    if (minY > p.y) {
                        minY = p.y
                    }
                    if (maxX < p.x) {
                        maxX = p.x
                    }
                    if (maxY < p.y) {
                        maxY = p.y
                    }
                }
                mergedBounds?.let { rect ->
                    if (rect.left > minX) rect.left = minX
                    if (rect.top > minY) rect.top = minY
                    if (rect.right < maxX) rect.right = maxX
                    if (rect.bottom < maxY) rect.bottom = maxY
                } ?: run {
                    mergedBounds = RectF(minX, minY, maxX, maxY)
                }
                maskings[drawingShape.key] = drawingShape
            } else if (copied.type == AnnotationType.imageFile.value) {
                val img = copied as? CroppedImageObject
                img ?: continue
                // The bitmap is looked up by the original object's key but saved under the copy's
                // key, so the PNG path matches the copied object.
                val bitmap = ImageCache.getBitmap(this.clipState.docKey, obj.key)
                bitmap ?: continue
                val key = img.key

                // The clipboard image folder is created before the PNG is written at quality 100.
                val dirPath = StoragePaths.clipboardImagePath()
                val dir = File(dirPath)
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                FileStorage.BitmapDecoder.saveBitmap(
                    bitmap,
                    getClipImagePath(key),
                    Bitmap.CompressFormat.PNG,
                    100
                )
                // Cropped images contribute their cropped frame to the bounds, others their whole
                // frame.
                val rf = if (img.isCropped()) {
                    img.croppedFrame
                } else {
                    img.frame.toRectF()
                }
                // RectF.union returns Unit, so the run block executes only when mergedBounds is
                // still null.
                mergedBounds?.union(rf) ?: run {
                    mergedBounds = rf
                }
                images[img.key] = img
            } else if (copied.type == AnnotationType.textbox.value) {
                val tb = copied as? TextBox
                tb ?: continue
                mergedBounds?.union(tb.frame.toRectF()) ?: run {
                    mergedBounds = tb.frame.toRectF()
                }
                textBoxes[tb.key] = tb
            } else if (copied.type == AnnotationType.stickyNote.value) {
                val sn = copied as? StickyNote
                sn ?: continue
                mergedBounds?.union(sn.frame.toRectF()) ?: run {
                    mergedBounds = sn.frame.toRectF()
                }
                stickyNotes[sn.key] = sn
            } else if (copied.type == AnnotationType.annotationBallPen.value) {
            } else if (copied.type == AnnotationType.annotationHighlighter.value) {

            } else {
            }
            // Records type and copy key in order; ballpen, highlighter and unmatched types get no
            // per-type entry but are still recorded here.
            this.annotations.add(TypedKey(type = copied.type, key = copied.key))
        }

        mergedBounds?.let {
            // set copies the values into the existing bounds rectangle.
            this.clipState.bounds.set(it)
        }
        return keyMap
    }

    fun saveClipboard() {
        // Both folder paths point at the same clipboard folder under userCachePath.
        val clipFolderPath = "${StoragePaths.userCachePath}/clipboard"
        val dir = File(clipFolderPath)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val mainFolderPath = "${StoragePaths.userCachePath}/clipboard"
        val mainDir = File(mainFolderPath)
        if (!mainDir.exists()) {
            mainDir.mkdirs()
        }

        // clip.data holds clipState as JSON; a write failure is printed and saving of the objects
        // still follows.
        val path = FileStorage.resolvePath(mainFolderPath, "clip.data")
        val gson = Gson()
        try {
            FileStorage.openWriter(path).use { writer ->
                gson.toJson(clipState, writer)
                writer.flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // saveObjects stores all types under the name clipboard_cache in the same folder.
        this.saveObjects(clipFolderPath, "clipboard_cache", SaveType.allTypes, true)
    }

    companion object {

        /**
         * The path ends in the bare key, with no file extension.
         */
        fun getClipImagePath(clipImageKey: String): String {
            val path = StoragePaths.clipboardImagePath()
            return "$path/$clipImageKey"
        }

        /**
         * Removes the whole clipboard folder, including clip.data and the saved objects; does
         * nothing if the folder is absent.
         */
        fun clearClipboard() {
            val folder = StoragePaths.userCachePath
            val clipFolderPath = "$folder/clipboard"
            val dir = File(clipFolderPath)
            if (dir.exists()) {
                FileUtils.deleteRecursively(dir)
            }
        }

    }
    object ClipUtils {
        /**
         * Returns the first item text that is non-null and non-empty, or null for null data or
         * when no item has such text.
         */
        fun getClipText(data: ClipData?): String? {
            if (data == null) {
                return null
            }
            val count = data.itemCount
            for (i in 0 until count) {
                val item = data.getItemAt(i)
                val text = item.text
                if(text != null && text.isNotEmpty()) {
                    return text.toString()
                }
            }
            return null
        }

        /**
         * Creates the uriclip folder if needed; the file name depends only on the URI authority,
         * so URIs sharing an authority share one path.
         */
        fun getUriClipPath(uri: Uri): String {
            val path = StoragePaths.userCachePath
            val clipFolderPath = "$path/uriclip"
            val clipFolder = File(clipFolderPath)
            if (!clipFolder.exists()) {
                clipFolder.mkdirs()
            }
            val authority = uri.authority
            val fileName:String = "${authority}_clip"
            return "$clipFolderPath/$fileName"

        }

        /**
         * True when any listed MIME type equals text/html or text/plain exactly and
         * case-sensitively; a null description gives false.
         */
        fun hasTextMimeType(description: ClipDescription?): Boolean {
            if (description == null) {
                return false
            }
            val count = description.mimeTypeCount
            for (i in 0 until count) {
                val mime = description.getMimeType(i)
                if(mime != null && mime.compareTo("text/html",  ignoreCase = false) == 0) {
                    return true
                } else if(mime != null && mime.compareTo("text/plain",  ignoreCase = false) == 0) {
                    return true
                }
            }
            return false
        }

        fun decodeClipBitmap(uri: Uri, inputStream: InputStream): Bitmap? {
            var bitmap: Bitmap? = null
            try {
                // A decode exception is printed and leaves bitmap null; the stream is not closed
                // here.
                bitmap = BitmapFactory.decodeStream(inputStream)

            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Only non-recycled bitmaps are cached under the URI path; a cache failure is printed
            // and the bitmap is still returned.
            if (bitmap != null && !bitmap.isRecycled) {
                val imagePath = getUriClipPath(uri)
                try {
                    ImageCache.put(bitmap, imagePath)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            return bitmap
        }
    }

}
