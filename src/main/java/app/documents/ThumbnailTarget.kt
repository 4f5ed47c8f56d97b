package app.documents

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

class ThumbnailTarget(private val holder: DocsGridListItemAdapter.DocumentViewHolder) : y7.c_2<Bitmap>() {
    /**
     * Only a successful load clears isThumbnailLoading; the drawable path in j leaves the flag
     * unchanged.
     */
    override fun h(resource: Bitmap, transition: z7.d_2<in Bitmap>?) {
        holder.isThumbnailLoading = false
        holder.thumbnailView?.setImageBitmap(resource)
        holder.thumbnailView?.setUseShadow(true)
    }

    override fun j(drawable: Drawable?) {
        holder.thumbnailView?.setImageDrawable(drawable)
        holder.thumbnailView?.setUseShadow(true)
    }
}
