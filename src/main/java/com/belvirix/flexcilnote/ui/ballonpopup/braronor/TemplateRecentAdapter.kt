/*
 * RecyclerView adapter that shows a row of template thumbnails, one per file name, and reports
 * taps through itemClickListener. Binding first tries a stored thumbnail bitmap. Only if that
 * throws does it copy the template PDF from assets to the cache, render a thumbnail from it and
 * hand the bitmap to Glide. A null name list yields zero items.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.braronor

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import app.control.DrawingResources
import app.control.ViewMetrics
import com.bumptech.glide.Glide
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ShadowImageView
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataProvider
import com.bumptech.glide.load.engine.DiskCacheStrategy

class TemplateRecentAdapter(
    val context: Context, val fileNames: List<String>?
) : RecyclerView.Adapter<TemplateRecentAdapter.TemplateRecentViewHolder>() {
    var itemClickListener: ItemClickListener? = null

    interface ItemClickListener {
        fun onItemClick(fileName: String)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateRecentViewHolder {
        return TemplateRecentViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.filem_templete_recent_item, parent, false))
    }

    override fun onBindViewHolder(holder: TemplateRecentViewHolder, position: Int) {
        val thumbnailImageView = holder.thumbnailImage
        val fileName = fileNames?.get(position) ?: return
        if (thumbnailImageView != null) {
            val density = ViewMetrics.density
            // The shadow is 2 dp converted to pixels, so at density 3.0 it is 6.0 px; the 1 px
            // padding on every side leaves room for it.
            thumbnailImageView.shadowSize = 2.0f * density
            val paddingShadowMargin = 1
            thumbnailImageView.setPadding(paddingShadowMargin, paddingShadowMargin, paddingShadowMargin, paddingShadowMargin)

            var thumbnailLoaded = true
            try {
                val bitmap = DrawingResources.loadTemplateThumbnail(fileName)
                if (bitmap != null) {
                    thumbnailImageView.setImageBitmap(bitmap)
                }
            } catch (e: Exception) {
                // A null bitmap is not treated as a failure here; only a thrown exception leads to
                // the PDF rendering below.
                thumbnailLoaded = false
            }

            // Render the template PDF only when reading the stored thumbnail failed
            if (!thumbnailLoaded) {
                try {
                    // The asset path is the template's directory followed by its file name, and
                    // the copy in the cache is what gets rendered.
                    val assetPath = TemplateDataProvider.getTemplateDir(fileName) + fileName
                    val copiedPdf = DrawingResources.copyAssetToCache(context, assetPath, fileName)
                    val pdfRenderMinWidth = DrawingResources.pdfRenderMinWidth
                    val pdfRenderMaxHeight = DrawingResources.pdfRenderMaxHeight

                    // Rendering uses the minimum width and maximum height shared through
                    // DrawingResources.
                    val bitmap = DrawingResources.renderPdfThumbnail(
                        copiedPdf,
                        "",
                        pdfRenderMinWidth,
                        pdfRenderMaxHeight)
                    if (bitmap != null) {
                        val requestManager = Glide.with(context)
                        val requestBuilder = requestManager.load(bitmap)

                        // Disk caching is turned off, so Glide does not write this in-memory
                        // bitmap to its disk cache.
                        requestBuilder.diskCacheStrategy(DiskCacheStrategy.NONE).into(thumbnailImageView)
                    }
                } catch (e: Exception) {
                    Log.e("TemplateRecentAdapter", "Failed to render template thumbnail: $fileName", e)
                }
            }

            // The listener is set again on every bind so it captures this position's name; a
            // recycled view gets the new listener in place of the old one.
            thumbnailImageView.setOnClickListener {
                itemClickListener?.onItemClick(fileName)
            }
        }
    }

    override fun getItemCount(): Int {
        return fileNames?.count() ?: 0
    }

    class TemplateRecentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * This is null when the layout's view is not a ShadowImageView, and binding then sets no
         * image and no click handler.
         */
        val thumbnailImage: ShadowImageView? = itemView.findViewById<View>(R.id.template_image) as? ShadowImageView
        init {
            val containerLayout = itemView.findViewById<View>(R.id.id_filem_template_item_container) as? LinearLayout
        }
    }
}
