package app.store.product

import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * Glide listener of a product's background images: once an image is ready it asks the pager
 * adapter's owner to reload, since the page size follows the image.
 */
class ElveTiaHost(private val adapter: ProductImagePagerAdapter) : RequestListener<Drawable> {

    override fun onLoadFailed(
        e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean
    ): Boolean = false

    override fun onResourceReady(
        resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean
    ): Boolean {
        adapter.listener?.requestReload(RecyclerView.NO_POSITION)
        // false lets Glide put the image into the view as usual.
        return false
    }
}
