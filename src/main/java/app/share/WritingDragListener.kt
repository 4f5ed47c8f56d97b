/*
 * Handles drops onto the writing screen. The drop point is converted to content-view coordinates,
 * then to coordinates of the PDF view under it, and finally to an offset inside the page it hits.
 * If the clip advertises an image or uri-list type, the first such item is decoded into a bitmap,
 * scaled down and rotated from EXIF, then pasted at that spot. Otherwise its text opens a text
 * input there. Drag-and-drop permissions are held while the clip's streams are read.
 */
package app.share

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import android.media.ExifInterface
import android.net.Uri
import android.view.DragEvent
import android.view.View
import app.pagestore.ClipUtils
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView

class WritingDragListener(val activity: WritingViewActivity): View.OnDragListener {
    /**
     * Returns true for every event that carries a clip description, so the view keeps receiving
     * the drag through to the drop; only the drop does any work.
     */
    override fun onDrag(v: View, event: DragEvent?): Boolean {
        val description = event?.clipDescription?: return false
        if(event.action == DragEvent.ACTION_DROP) {
            var windowRect: Rect
            // This grants read access to content URIs from the source app and may return null; it
            // is released only after every stream has been read.
            val dragPermission = this.activity.requestDragAndDropPermissions(event)
            val dropPoint = PointF(event.x, event.y)
            val clipData = event.clipData
            if (clipData != null) {
                val writingFragment = this.activity.getWritingFragment()
                if (writingFragment != null) {
                    windowRect = Rect()
                    val writingContentView = writingFragment.contentView
                    writingContentView?.getGlobalVisibleRect(windowRect)
                    // The point is shifted by the content view's global left and top before the
                    // fragment picks a PDF view; a drop at (500, 800) with a content top of 100 is
                    // looked up at (500, 700).
                    val pdfViewAndOffset = writingFragment.getPdfViewAndOffset(PointF(dropPoint.x - windowRect.left, dropPoint.y - windowRect.top))
                    // The second element of the pair is not used here; a null first element means
                    // no PDF view under the point, and the drop is ignored.
                    val pdfView = pdfViewAndOffset.first as AnnotationPDFView?
                    if (pdfView != null) {
                        val pdfRect = Rect()
                        pdfView.getGlobalVisibleRect(pdfRect)
                        // The drop point is now relative to the PDF view; with a PDF view top of
                        // 150, (500, 800) becomes (500, 650).
                        dropPoint.offset(-pdfRect.left.toFloat(), -pdfRect.top.toFloat())
                        // A negative index means the point falls between or outside pages, and
                        // nothing is inserted.
                        if (pdfView.findPageIndex(dropPoint) >= 0) {
                            val pageIndex = pdfView.findPageIndex(dropPoint)
                            if (pageIndex >= 0) {
                                val pageRect = pdfView.getPageRect(pageIndex)
                                // Page-local offset used for pasting: with a page rect at left 40
                                // and top 200, (500, 650) becomes (460, 450).
                                val pageOffset = PointF(dropPoint.x - pageRect.left, dropPoint.y - pageRect.top)
                                var hasImage = false
                                val mimeTypeCount = description.mimeTypeCount
                                for (i in 0 until mimeTypeCount) {
                                    val mimeType = description.getMimeType(i)
                                    if (mimeType != null && (mimeType.startsWith("image/") || mimeType.startsWith("text/uri-list"))) {
                                        hasImage = true
                                        break
                                    }
                                }
                                if (hasImage) {
                                    var imageUri: Uri? = null
                                    val count = description.mimeTypeCount
                                    for (i in 0 until count) {
                                        // Mime types and clip items are paired by index; a single
                                        // item serves every type. Otherwise the loop stops once the
                                        // clip has fewer items than types.
                                        if (clipData.itemCount <= i && clipData.itemCount != 1) {
                                            break
                                        }
                                        val mimeType = description.getMimeType(i)
                                        if (mimeType != null && (mimeType.startsWith("image/") || mimeType.startsWith("text/uri-list"))) {
                                             try {
                                                 // With one item, every matching type reads item 0;
                                                 // otherwise type i reads item i. A uri-list item
                                                 // whose URI is null leaves imageUri null, and
                                                 // nothing is pasted.
                                                 imageUri = clipData.getItemAt(if (clipData.itemCount == 1) 0 else i)?.uri
                                             } catch (ex: Exception) {
                                                 ex.printStackTrace()
                                             }
                                             // Stops at the first matching type, even if reading
                                             // its item failed, so later types are never tried.
                                             break
                                        }
                                    }
                                    if (imageUri != null) {
                                        // Any Exception or OutOfMemoryError while opening,
                                        // decoding or rotating yields null, and nothing is pasted.
                                        val bitmap: Bitmap? = try {
                                            pdfView.getContext()?.let { context ->
                                                val stream = context.contentResolver?.openInputStream(imageUri)
                                                if (stream != null) {
                                                    val options = BitmapFactory.Options()
                                                    // Decodes only the dimensions; an unreadable format
                                                    // leaves outWidth or outHeight at -1 and ends with
                                                    // null.
                                                    options.inJustDecodeBounds = true
                                                    options.inPreferredConfig = Bitmap.Config.ARGB_8888
                                                    BitmapFactory.decodeStream(stream, null, options)
                                                    // The stream is consumed, so the real decode and the
                                                    // EXIF read each open the URI again.
                                                    stream.close()
                                                    if (options.outWidth == -1 || options.outHeight == -1) null
                                                    else {
                                                        val bounded = BitmapFactory.Options()
                                                        bounded.inPreferredConfig = Bitmap.Config.ARGB_8888
                                                        // The limit is the longer screen side in pixels.
                                                        val maxSide = maxOf(context.resources.displayMetrics.widthPixels, context.resources.displayMetrics.heightPixels)
                                                        var sample = 1
                                                        // Doubles the sample size while another halving
                                                        // would still leave the longer side at least
                                                        // maxSide. An 8000 px side on a 2400 px screen gives
                                                        // 2, because 8000/4 = 2000 is below 2400. A 4000 px
                                                        // side stays at 1.
                                                        while (maxOf(options.outWidth, options.outHeight) / (sample * 2) >= maxSide) sample *= 2
                                                        bounded.inSampleSize = sample
                                                        val second = context.contentResolver?.openInputStream(imageUri)
                                                        if (second != null) {
                                                            var bmp = BitmapFactory.decodeStream(second, null, bounded)
                                                            second.close()
                                                            if (bmp != null) {
                                                                val third = context.contentResolver?.openInputStream(imageUri)
                                                                if (third != null) {
                                                                    val exif = ExifInterface(third)
                                                                    // A missing tag reads as ORIENTATION_NORMAL, which
                                                                    // means no rotation.
                                                                    val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                                                                    // Only the three pure rotations are applied; flipped
                                                                    // or transposed orientations give 0, and the bitmap
                                                                    // is kept as decoded.
                                                                    val angle = when (orientation) {
                                                                        ExifInterface.ORIENTATION_ROTATE_90 -> 90
                                                                        ExifInterface.ORIENTATION_ROTATE_180 -> 180
                                                                        ExifInterface.ORIENTATION_ROTATE_270 -> 270
                                                                        else -> 0
                                                                    }
                                                                    third.close()
                                                                    if (angle != 0) {
                                                                        val matrix = Matrix()
                                                                        matrix.preRotate(angle.toFloat())
                                                                        var w = bmp.width
                                                                        var h = bmp.height
                                                                        // compares the raw EXIF value, so the source size is kept
                                                                        if (orientation == 90 || orientation == 270) {
                                                                            w = bmp.height
                                                                            h = bmp.width
                                                                        }
                                                                        // The matrix rotates the region (0, 0, w, h), and
                                                                        // the returned bitmap is sized to the rotated
                                                                        // bounds, filtered because the last argument is
                                                                        // true.
                                                                        bmp = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true)
                                                                    }
                                                                }
                                                            }
                                                            // This is the let block's result; it is null if the
                                                            // sampled decode failed, and unrotated if the EXIF
                                                            // stream could not be opened.
                                                            bmp
                                                        } else null
                                                    }
                                                } else null
                                            }
                                        } catch (ex: Exception) { null } catch (ex: OutOfMemoryError) { null }
                                        // Only a bitmap with positive width and height is pasted,
                                        // at the page index and page-local offset computed above.
                                        if (bitmap != null && bitmap.width > 0 && bitmap.height > 0) {
                                            pdfView.pasteImage(pageIndex, pageOffset, bitmap, false)
                                        }
                                    }
                                } else {
                                    // Runs only when no image or uri-list type was found; non-null
                                    // clip text goes to showTextInput at the same page position.
                                    if (ClipUtils.hasTextMimeType(description)) {
                                        val clipText = ClipUtils.getClipText(clipData)
                                        if (clipText != null) {
                                            pdfView.showTextInput(pageIndex, pageOffset, clipText, false)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Released on every drop path once reading is done, including drops where nothing was
            // inserted.
            dragPermission?.release()
        }
        // Any event with a description returns true, whether or not the drop inserted anything.
        return true
    }
}
