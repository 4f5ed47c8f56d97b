/*
 * Keeps decoded page images in memory and draws them onto a page canvas, either whole or cut to a
 * crop box and rotated. Full images are read from the document's attachment/image folder, capped
 * in size and held in bitmapCache. Cropped versions are cut from a full image into new bitmaps and
 * held as CroppedImageRecord entries in croppedBitmapCache; storing one also calls the record's
 * save. The drawing methods reach the images through getCroppedRecord or loadBitmap, which check
 * the caches before the disk. Each cache map is locked on its own monitor, keeps a running size in
 * kilobytes and drops entries once that size passes a limit.
 */
package tordadex

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.ArrayMap
import android.util.Log
import android.util.Size

import androidx.activity.ActivityUtils

import app.drawing.model.StoragePaths

import app.drawing2.PageRect

import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject

import geometry.FileStorage.BitmapDecoder

import java.io.File
import java.io.FileOutputStream

import kotlin.math.PI

internal object ImageCache  {
    val bitmapCache = ArrayMap<String,Bitmap>() // 原始图片cache
    val croppedBitmapCache = ArrayMap<String,CroppedImageRecord>()  // 裁剪图片Cache
    val pendingSaves = java.util.ArrayList<String>()   // 正在保存的文件路径

    /**
     * Running total for bitmapCache in the kilobyte units of getBitmapSize; it rises when a bitmap
     * is stored and falls only during eviction.
     */
    var cacheSize = 0
    /**
     * Same for croppedBitmapCache; it also rises when getCachedBitmap loads a record from disk and
     * falls when a record under the same key is replaced.
     */
    var croppedCacheSize = 0

    /**
     * Returns the cropped record for imageKey, first trying CroppedImageFiles.load when loadIfNeed
     * is true and the key is absent; docKey is used only for that load. A record whose bitmap is
     * recycled reads as null but stays in the map.
     */
    fun getCachedBitmap(docKey: String, imageKey: String, loadIfNeed: Boolean): CroppedImageRecord? {
        synchronized((croppedBitmapCache)) {
            if (loadIfNeed && !croppedBitmapCache.containsKey(imageKey)) {
                val data = CroppedImageRecord.CroppedImageFiles.load(docKey, imageKey)
                if (data != null) {
                    croppedBitmapCache[imageKey] = data
                    croppedCacheSize += getBitmapSize(data.croppedBitmap)
                }
            }

            if (croppedBitmapCache.containsKey(imageKey)) {
                val cached = croppedBitmapCache[imageKey]
                val bitmap = cached?.croppedBitmap ?: return null
                if (bitmap.isRecycled) {
                    return null
                }

                return cached
            }
        }

        return null
    }

    /**
     * Writes bitmap as PNG to filePath and returns what compress reported, or false on any
     * exception. The whole write holds the pendingSaves lock, so saves from different threads run
     * one at a time, and the path is listed only while its write runs.
     */
    fun saveBitmap(bitmap: Bitmap, filePath : String) : Boolean {
        synchronized (pendingSaves) {
            if (bitmap.isRecycled) {
                return false
            }

            try {
                pendingSaves.add(filePath)
                val file = File(filePath)

                val out = FileOutputStream(file)

                val compressed = try {
                    // PNG is lossless, so the quality value 100 does not change the output.
                    val ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                    out.flush()
                    ok
                } finally {
                    out.close()
                }

                if (pendingSaves.contains(filePath)) {
                    pendingSaves.remove(filePath)
                }

                return compressed
            }
            catch (e:Exception) {
                e.printStackTrace()

                if (pendingSaves.contains(filePath)) {
                    pendingSaves.remove(filePath)
                }
            }
        }

        return false
    }

    /**
     * Draws one image object at the given scale. An uncropped image uses the full bitmap from
     * loadBitmap and imageInfo.draw; a cropped one stretches the getCroppedRecord bitmap over the
     * destination rect from computeDrawRects. Exceptions from either path are swallowed, so a
     * failing image is just not drawn.
     */
    fun drawCroppedImage(documentKey: String, bitmapCanvas: Canvas, paint: Paint, imageInfo: CroppedImageObject, scale: Float) {
        try {
            // image file load해서 그냥 처리하면 됨
            if (!imageInfo.isCropped()) {
                val srcBmp = loadBitmap(documentKey, imageInfo.imageKey) ?: return
                if (srcBmp.isRecycled) {
                    return
                }

                imageInfo.draw(bitmapCanvas, paint, srcBmp, Size(srcBmp.width, srcBmp.height), scale)
                return
            }

            val cimg = getCroppedRecord(documentKey, imageInfo) ?: return
            val tmpbmp = cimg.croppedBitmap
            if (tmpbmp.isRecycled) {
                return
            }

            val srcbmpsize = Size(tmpbmp.width, tmpbmp.height)

            // check crop box of imageInfo.
            val rects = imageInfo.computeDrawRects(scale, srcbmpsize)
            // Only the destination rect is used; the source is always the whole cropped bitmap.
            val r = rects.second

            // 회전 각도
            val 각도 = (imageInfo.rotation / PI * 180f).toFloat()

            try {
                // 각도 is the rotation converted from radians to degrees for Canvas.rotate, e.g.
                // PI/2 gives 90; exactly zero skips the save, rotate and restore.
                if (각도 == 0f) {
                    bitmapCanvas.drawBitmap(
                        tmpbmp,
                        Rect(0, 0, srcbmpsize.width, srcbmpsize.height),
                        r,
                        paint
                    )

                }
                else {
                    bitmapCanvas.save()
                    // The finally restore keeps the rotation from leaking into later drawing on
                    // the shared canvas, even when drawBitmap throws.
                    try {
                        bitmapCanvas.rotate(각도, r.centerX(), r.centerY())
                        bitmapCanvas.drawBitmap(tmpbmp, Rect(0, 0, srcbmpsize.width, srcbmpsize.height), r, paint)
                    } finally {
                        bitmapCanvas.restore()
                    }
                }
            } catch (e: Exception) {
            }
        }
        catch (e:Exception) {

        }
    }

    /**
     * Draws an image whose full picture is bitmap. A placeholder stretches bitmap over its frame,
     * then paints pagecolor over the frame outside the crop rect. An unrotated image draws the
     * source part of bitmap directly; a rotated one uses a crop bitmap, building and caching one
     * from bitmap when none matches. Every save on the placeholder and rotated paths is paired
     * with the single restore at the end of the method.
     */
    @SuppressLint("RestrictedApi")

    fun drawImage(canvas: Canvas, paint: Paint, bitmap: Bitmap, bitmapSize: Size, pagecolor: Int, scale: Float, docKey: String, imageInfo: CroppedImageObject) {
        if (bitmap.isRecycled) {
            return
        }


        if (imageInfo.isPlaceholder) {  // placeholder일때
            // A fresh Paint takes only the caller's color filter, so no other setting of paint
            // reaches the placeholder.
            val tmppaint = Paint()

            tmppaint.colorFilter = paint.colorFilter
            if (imageInfo.rotation == 0.0) {
                val lrrect = imageInfo.frame.toRectF()
                val topleft = lrrect.left * scale
                val frameleft = lrrect.top * scale
                val framewidth = lrrect.width() * scale
                val frameheight = lrrect.height() * scale
                // The frame in canvas units, e.g. frame left 10, top 20, width 100, height 50 at
                // scale 2 gives (20, 40, 220, 140).
                val crect = RectF(topleft, frameleft, topleft + framewidth, frameleft + frameheight)

                canvas.drawBitmap(bitmap, Rect(0, 0,  bitmap.width, bitmap.height), crect, tmppaint)

                // Left open here and undone by the restore at the end of the method, after the
                // clip below has been used.
                canvas.save()

                val srcbmprect = imageInfo.computeDrawRects( scale, bitmapSize).second

                val clippath = Path()
                clippath.addRect(srcbmprect, Path.Direction.CW)
                // Clipping out the crop rect leaves only the part of the frame outside it
                // drawable, so the fill below hides the uncropped parts of the stretched bitmap
                // under page color.
                canvas.clipOutPath(clippath)

                tmppaint.setColor(pagecolor)
                tmppaint.style = Paint.Style.FILL_AND_STROKE
                canvas.drawRect(crect, tmppaint)
            }
            else {
                val srcbmprect = imageInfo.computeDrawRects(scale, bitmapSize).second

                val lrrect = imageInfo.frame.toRectF()
                val topleft = lrrect.left * scale
                val frameleft = lrrect.top * scale
                val framewidth = lrrect.width() * scale
                val frameheight = lrrect.height() * scale
                val crect = RectF(topleft, frameleft, topleft + framewidth, frameleft + frameheight)

                // 주어진 bitmap을 회전하여 그림.
                canvas.save()
                // Both the image and the mask below pivot on the center of the crop destination
                // rect, not on the frame.
                canvas.rotate(( imageInfo.rotation / PI * 180.0).toFloat(), srcbmprect.centerX(), srcbmprect.centerY())
                canvas.drawBitmap(bitmap, Rect(0, 0, bitmap.width, bitmap.height), crect, tmppaint)
                canvas.restore()

                tmppaint.setColor(pagecolor)
                tmppaint.style = Paint.Style.FILL_AND_STROKE

                // Stays open until the final restore. The path is built before rotating, but
                // clipOutPath applies the current matrix, so the masked-out rectangle turns with
                // the image.
                canvas.save()

                val clippath = Path()
                clippath.addRect(srcbmprect, Path.Direction.CW)

                canvas.rotate(( imageInfo.rotation / PI * 180.0).toFloat(), srcbmprect.centerX(), srcbmprect.centerY())

                canvas.clipOutPath(clippath)
                canvas.drawRect(crect, tmppaint)
            }
        }
        else {  // image일때
            // By the drawBitmap call below, the first rect is the source in bitmap pixels and the
            // second the destination on the canvas.
            val rects = imageInfo.computeDrawRects(scale, bitmapSize)
            // check rotation
            val rotation = imageInfo.rotation

            if (rotation == 0.0) { // no rotation. 그대로 원본 bitmap을 그린다.
                canvas.drawBitmap(bitmap, rects.first, rects.second, paint)
                // Returning here skips the final restore, which fits because this path saved
                // nothing.
                return
            }
            else {
                // getCroppedRecord reuses a cached crop only when its crop box matches, and may
                // rebuild one from the document file.
                var curbmp = getCroppedRecord(docKey, imageInfo)?.croppedBitmap
                if (curbmp == null || curbmp.isRecycled) {
                    // Fallback that cuts the crop from the given bitmap with the same
                    // computeDrawRects call getCroppedRecord makes, passing the bitmap width as
                    // scale.
                    val tmprects = imageInfo.computeDrawRects(bitmap.width.toFloat(), bitmapSize)

                    val r = tmprects.second
                    // Only the fractional parts of the destination's left and top are kept, e.g.
                    // left 12.75 gives relx 0.75, as the offset inside the new bitmap.
                    val relx = r.left - r.left.toInt()
                    val rely = r.top - r.top.toInt()

                    val croppedRect = tmprects.first
                    if (croppedRect.width() > 0 && croppedRect.height() > 0) {
                        val tmppaint = Paint()
                        // create cropped image
                        curbmp = Bitmap.createBitmap(croppedRect.width(), croppedRect.height(), Bitmap.Config.ARGB_8888)
                        val tmpctx = Canvas(curbmp)
                        // 그림의 x, y좌표를 0,0으로 만들고
                        val destRect = RectF(relx, rely, croppedRect.width().toFloat(), croppedRect.height().toFloat())
                        tmpctx.drawBitmap(bitmap, croppedRect, destRect, tmppaint)

                        System.gc()

                        // Caching recycles any different crop bitmap stored under this key and
                        // saves the new record.
                        cacheCroppedBitmap(docKey, imageInfo.imageKey, imageInfo.cropBox, destRect, curbmp)
                    }
                }

                if (curbmp == null) {
                    return
                }
                if (curbmp.isRecycled) {
                    return
                }

                val curbmpsize = Size(curbmp.width, curbmp.height)
                // Rects recomputed against the crop bitmap's size; only the destination is used,
                // with the whole crop bitmap as source.
                val rr = imageInfo.computeDrawRects(scale, curbmpsize)

                canvas.save()
                canvas.rotate((imageInfo.rotation / PI * 180.0f).toFloat(), rr.second.centerX(), rr.second.centerY())

                canvas.drawBitmap(curbmp, Rect(0, 0, curbmpsize.width, curbmpsize.height), rr.second, paint)
            }
        }

        // Closes the one save still open from whichever placeholder or rotated path ran.
        canvas.restore()
    }

    /**
     * A recycled bitmap reads as missing but keeps its entry, so loadBitmap decodes the file again
     * and cacheBitmap then overwrites it.
     */
    fun getBitmap(imgkey:String) : Bitmap? {
        synchronized(bitmapCache) {
            val bitmap = bitmapCache[imgkey] ?: return null
            if (bitmap.isRecycled) {
                return null
            }

            return bitmap
        }
    }

    /**
     * Returns the cached full image, or decodes
     * <userFilesPath>/Documents/<docKey>/attachment/image/<imageKey>, caps it with limitBitmapSize
     * and caches it. Null when the file is missing, decoding or capping yields null, or a side is
     * zero. The returned object is the one handed to cacheBitmap, which stores Bitmap.createBitmap
     * of it.
     */
    fun loadBitmap(docKey: String, imageKey:String) : Bitmap? {
        // check cache loaded
        val ret = getBitmap(imageKey)
        if (ret != null) return ret

        // load from storage path
        var 경로 = String.format("%s/%s", StoragePaths.userFilesPath, "Documents")
        경로 = BitmapDecoder.joinPath(경로, docKey)
        경로 = String.format("%s/%s/%s", 경로, "attachment/image", imageKey)
        if (ActivityUtils.fileExists(경로)) {
            // decode bitmap
            val bmp = BitmapFactory.decodeFile(경로)

            val 복사본 = BitmapDecoder.limitBitmapSize(bmp)

            if (복사본 != null) {
                if (복사본.width > 0 && 복사본.height > 0) {
                    cacheBitmap(복사본, imageKey)
                    return 복사본
                }
            }
        }

        return null
    }

    /**
     * Approximate memory in kilobytes at 4 bytes per pixel, e.g. 1000×500 gives 2,000,000 / 1024,
     * truncated to 1953; both cache limits use this unit.
     */
    fun getBitmapSize(bitmap: Bitmap, ) : Int {
        return (bitmap.width * bitmap.height * 4 / 1024.toFloat()).toInt()
    }

    /**
     * Returns the cached crop record when its crop ratio equals imageInfo.cropBox in x, y, width
     * and height. Otherwise it decodes and caps the file, draws the crop rect into a new ARGB_8888
     * bitmap, recycles the decoded image and caches the crop. Null when the file is missing,
     * cannot be decoded, or the crop rect is empty; bitmapCache is neither read nor filled here.
     */
    fun getCroppedRecord(docKey:String, imageInfo: CroppedImageObject): CroppedImageRecord? {
        val imgkey = imageInfo.imageKey

        val cachedResult = getCachedBitmap(docKey, imgkey, true)
        val curbmp = cachedResult?.croppedBitmap
        if (cachedResult != null && curbmp != null && !curbmp.isRecycled) {
            // cropbox도 같아야함
            if (cachedResult.cropRatio.x == imageInfo.cropBox.x &&
                cachedResult.cropRatio.y == imageInfo.cropBox.y &&
                cachedResult.cropRatio.width == imageInfo.cropBox.width &&
                cachedResult.cropRatio.height == imageInfo.cropBox.height
                ) {
                return cachedResult
            }
        }

        // load from storage path
        var 경로 = String.format("%s/%s", StoragePaths.userFilesPath, "Documents")
        경로 = BitmapDecoder.joinPath(경로, docKey)
        경로 = String.format("%s/%s/%s", 경로, "attachment/image", imgkey)
        if (ActivityUtils.fileExists(경로)) {
            // decode bitmap
            val bmp = BitmapFactory.decodeFile(경로)

            val 복사본 = BitmapDecoder.limitBitmapSize(bmp)

            if (복사본 != null) {
                if (복사본.width > 0 && 복사본.height > 0) {
                    // 그림의 전체 크기 구함.
                    val szimg = Size(복사본.width, 복사본.height)
                    val rects = imageInfo.computeDrawRects(복사본.width.toFloat(), szimg)

                    // 그림의 x, y좌표를 0,0으로 만들고
                    val r = rects.second
                    val relx = r.left - r.left.toInt()
                    val rely = r.top - r.top.toInt()

                    val croppedRect = rects.first
                    if (croppedRect.width() > 0 && croppedRect.height() > 0) {
                        val tmppaint = Paint()

                        // create cropped image
                        val result = Bitmap.createBitmap(croppedRect.width(), croppedRect.height(), Bitmap.Config.ARGB_8888)
                        val tmpctx = Canvas(result)
                        val destRect = RectF(relx, rely, croppedRect.width().toFloat(), croppedRect.height().toFloat())
                        tmpctx.drawBitmap(복사본, croppedRect, destRect, tmppaint)

                        // The decoded image was never stored in bitmapCache, so recycling it
                        // affects no cached entry.
                        복사본.recycle()
                        System.gc()

                        cacheCroppedBitmap(docKey, imgkey, imageInfo.cropBox, destRect, result)
                        // A new record wrapping PageRect(cropBox), separate from the one
                        // cacheCroppedBitmap stored, though both hold the same result bitmap.
                        return CroppedImageRecord(PageRect(imageInfo.cropBox), result)
                    }
                }
            }
        }

        return null
    }

    /**
     * Stores Bitmap.createBitmap(bitmap) under key. When cacheSize exceeds 1024*384 kilobytes,
     * entries are removed until it drops below 1024*192, and the removed bitmaps are not recycled.
     * Zero-sized or recycled input is not stored, though eviction has already run by then.
     */
    fun cacheBitmap(bitmap: Bitmap, key: String) {

        synchronized(bitmapCache) {
            // check cache characteristics: size
            if (cacheSize > 1024 * 384) {  // 384k보다 크면 삭제...
                val removed = java.util.ArrayList<String>()

                // ArrayMap iterates in key-hash order, so which images are dropped has nothing to
                // do with when they were last used.
                for ((entryKey, value) in bitmapCache) {
                    cacheSize -= getBitmapSize(value)

                    removed.add(entryKey)
                    if (cacheSize < 1024 * 192) {
                        break
                    }
                }

                // remove caches from cache
                for (removedKey in removed) {
                    bitmapCache.remove(removedKey)
                }

                System.gc()

                Log.d("registerBitmap", String.format("Bitmap %d released due to low memory", removed.size))
            }

            if (bitmap.width == 0 || bitmap.height == 0) {
                return
            }

            if (bitmap.isRecycled) {
                return
            }

            // getBitmap takes the same monitor again; JVM monitors are reentrant, so this does not
            // block.
            val curbitmap = getBitmap(key)
            if (!bitmap.isRecycled && bitmap != curbitmap) {
                if (curbitmap != null) {
                    curbitmap.recycle()
                }
            }

            val 복사본 = Bitmap.createBitmap(bitmap)
            bitmapCache[key] = 복사본

            cacheSize += getBitmapSize(bitmap)
        }
    }

    /**
     * Cropped counterpart of cacheBitmap, with eviction starting above 1024*128 kilobytes and
     * stopping below 1024*96. A different bitmap already stored under imageKey is recycled and its
     * size subtracted. The new record's save runs while the cache lock is still held.
     */
    fun cacheCroppedBitmap(docKey: String, imageKey: String, cropRatio: PageRect, cropDrawingRect: RectF, bitmap: Bitmap) {
        synchronized(croppedBitmapCache) {
            // check cache characteristics: size
            if (croppedCacheSize > 1024 * 128) {  // 128k보다 크면 삭제...
                val removed = ArrayList<String>()

                for ((key, value) in croppedBitmapCache) {
                    croppedCacheSize -= getBitmapSize(value.croppedBitmap)

                    removed.add(key)
                    if (croppedCacheSize < 1024 * 96) {
                        break
                    }
                }

                // remove caches from cache
                for (key in removed) {
                    croppedBitmapCache.remove(key)
                }

                System.gc()

                Log.d("registerBitmap", String.format("Cropped Bitmap %d released due to low memory", removed.size))
            }




            if (bitmap.width == 0 || bitmap.height == 0) {
                return
            }

            if (bitmap.isRecycled) {
                return
            }

            // loadIfNeed is false, so only memory is consulted, under the reentrant lock already
            // held.
            val curbitmap = getCachedBitmap(docKey, imageKey, false)?.croppedBitmap
            if (!bitmap.isRecycled && bitmap != curbitmap) {
                if (curbitmap != null) {
                    curbitmap.recycle()
                }
            }

            val previous = croppedBitmapCache[imageKey]
            if (previous != null) {
                croppedCacheSize -= getBitmapSize(previous.croppedBitmap)
            }

            val record = CroppedImageRecord(cropRatio, bitmap,)
            croppedBitmapCache[imageKey] = record

            croppedCacheSize += getBitmapSize(bitmap)

            record.save(docKey, imageKey)
        }
    }

    /**
     * Creates the directory when missing and writes bitmap to <dir>/<key> through saveBitmap.
     * Returns false only for a null directory and true otherwise, whatever saveBitmap reports.
     */
    fun saveBitmapToPath(docKey: String, key:String, bitmap: Bitmap, bitmapSaveDirPath: String?): Boolean {
        // save bitmap into the given directory

        if (bitmapSaveDirPath == null) {
            return false
        }

        val savedir = File(bitmapSaveDirPath)
        if (!savedir.exists()) {

            savedir.mkdirs()
        }

        val savepath = String.format("%s/%s", bitmapSaveDirPath, key)

        saveBitmap(bitmap, savepath)
        return true
    }


    // Forms the writing fragment calls with a view's document key, null while no document is open.

    /** The image's cropped picture, loaded from the document when not cached. */
    /**
     * Draws an already cached [bitmap] for [imageInfo] as [drawImage] does; [pageColor] fills a
     * placeholder image. Nothing is drawn without a document key.
     */
    fun drawCachedImage(canvas: Canvas, paint: Paint, bitmap: Bitmap, bitmapSize: Size, pageColor: Int, scale: Float, docKey: String?, imageInfo: CroppedImageObject) {
        drawImage(canvas, paint, bitmap, bitmapSize, pageColor, scale, docKey ?: return, imageInfo)
    }

    /**
     * A null docKey gives null without touching the cache. Otherwise the three-argument overload
     * runs with loading on, and only its bitmap is returned, or null when there is no record or
     * its bitmap is recycled.
     */
    fun getCachedBitmap(docKey: String?, imageKey: String): Bitmap? =
        if (docKey == null) null else getCachedBitmap(docKey, imageKey, true)?.croppedBitmap

    /** The image's crop record ([getCroppedRecord]), rebuilt when its crop box changed. */
    fun getCachedImageRecord(docKey: String?, image: CroppedImageObject): CroppedImageRecord? =
        if (docKey == null) null else getCroppedRecord(docKey, image)
}
