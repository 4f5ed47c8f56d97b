/*
 * Shows product images as RecyclerView pages, where each element of the image list is either a
 * path loaded through Glide or a drawable resource id. onCreateViewHolder inflates one page layout
 * per holder, and onBindViewHolder chooses how to fill that page's image view from the element's
 * runtime type.
 */
package app.store.product

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade
import com.bumptech.glide.request.target.Target
import com.belvirix.flexcilnote.edu.R

/**
 * Elements are expected to be String or Int; an element of any other type leaves the image view
 * showing whatever it already held.
 */
class ProductImagePagerAdapter(_context: Context, imgList: List<Any>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val images = imgList
    var listener: ReloadListener? = null

    override fun getItemCount(): Int {
        return images.size
    }
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = viewHolder as ImageViewHolder
        val data = images[position]
        val ivProductBg = viewHolder.itemView.findViewById<ImageView>(R.id.prod_bg_pager_item)

        // A String is loaded at its original size with a 300 ms crossfade, and the decoded
        // resource is cached on disk; the request listener receives this adapter.
        if(data is String) {
            Glide.with(viewHolder.itemView.context)
                .load(data)
                .override(Target.SIZE_ORIGINAL)
                .transition(withCrossFade(300))
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .listener(ElveTiaHost(this))
                .into(ivProductBg)
        }else if(data is Int)
        {
            ivProductBg.setImageResource(data)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.prod_bg_pager_item, parent, false)
        return ImageViewHolder(view)
    }

    /**
     * Told when an image has finished loading, so the pager can lay its pages out again at the
     * loaded size.
     */
    interface ReloadListener {
        fun requestReload(position: Int)
    }

    inner class ImageViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
    }
}
