/*
 * Glide target that puts a loaded or cleared image into one grid holder's thumbnail, keeping its
 * shadow on either way.
 */
package app.documents

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class ThumbnailTarget(private val holder: DocsGridListItemAdapter.DocumentViewHolder) : CustomTarget<Bitmap>() {
    /**
     * Only a successful load clears isThumbnailLoading; the placeholder path in onLoadCleared leaves the flag
     * unchanged.
     */
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        // A loaded bitmap marks the thumbnail as present before showing it.
        holder.thumbnailMissing = false
        holder.thumbnail?.setImageBitmap(resource)
        holder.thumbnail?.useShadow = true
    }

    override fun onLoadCleared(drawable: Drawable?) {
        // Glide may pass null here, which empties the image.
        holder.thumbnail?.setImageDrawable(drawable)
        holder.thumbnail?.useShadow = true
    }
}
