/*
 * Shows custom templates in a RecyclerView, with an add-first-page cell at position 0 followed by
 * one cell per entry of items. Binding reads the adapter's selectionMode and favoriteVisible flags
 * and the shared SlideUpShared.currentKey to decide which overlays, check mark and favorite button
 * a row shows. Each template cell gets an ItemTouchActionListener that changes item selection or
 * the current key and then reports to the TemplateListListener. Thumbnails come from the first
 * available source: an image resource, a resource name, a cached thumbnail file, or a bitmap
 * rendered from the template PDF.
 */
package app.template

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.control.DrawingResources
import app.control.ViewMetrics
import app.listener.SlideUpShared
import com.bumptech.glide.Glide
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.publicdata.TemplateCustomDataController
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataController
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataProvider
import com.belvirix.flexcilnote.ui.publicdata.TemplateFavoriteDataController
import com.belvirix.flexcilnote.ui.template.TemplateCustomShadowImageView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import geometry.CryptoHelper

class TemplateCustomListAdapter(
    val context: Context,
    val listener: TemplateListListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Template item width from DrawingResources, used as the width of both spacer views in every
     * bound row.
     */
    val itemWidth = DrawingResources.templateItemWidth.toInt()
    /**
     * When true, rows show the dim layout with their selection state, and a tap toggles selection
     * instead of choosing the template.
     */
    var selectionMode = false
    /** The selected templates' keys, as the note editor's drag and delete take them. */
    fun items(): MutableList<String> = selectedKeys

    /**
     * Recomputed on every read. It keeps the selected items in list order and copies each key into
     * a new String.
     */
    val selectedKeys: ArrayList<String>
        get() = ArrayList(this.items.filter { it.isSelected }.map { String(it.key.toCharArray()) })
    /**
     * Only when true do selected rows show the dragging dim layout.
     */
    var favoriteVisible = false
    /**
     * Backing list for the template cells; the cell at adapter position p shows items[p - 1].
     */
    val items = ArrayList<TemplateCustomListItem>()

    // One extra cell at position 0 for the "add first page" button
    override fun getItemCount(): Int = this.items.size + 1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only creates ItemViewHolder, so this cast holds for every row.
        val viewHolder = holder as ItemViewHolder
        // Recycled holders keep view state from the row they showed before, so each overlay,
        // button and label is reset before this position is set up.
        val thumbnailImageView = viewHolder.thumbnailImageView
        thumbnailImageView?.selectedFrameColor = context.resources.getColor(R.color.color_noteedit_selectedframe, null)
        thumbnailImageView?.setSelected(false)
        viewHolder.dimLayout?.visibility = ViewGroup.GONE
        viewHolder.draggingDimLayout?.visibility = ViewGroup.GONE
        viewHolder.selectionImageView?.setSelected(false)
        viewHolder.checkImageView?.visibility = ViewGroup.GONE
        viewHolder.checkImageView?.setSelected(false)
        viewHolder.addFirstPageButton?.visibility = ViewGroup.GONE
        viewHolder.favoriteButton?.visibility = ViewGroup.GONE
        viewHolder.templateFileSizeTextView?.visibility = ViewGroup.GONE
        viewHolder.spaceView1?.layoutParams?.width = this.itemWidth
        viewHolder.spaceView2?.layoutParams?.width = this.itemWidth
        val titleTextView = viewHolder.templateTitleTextView
        val favoriteButton = viewHolder.favoriteButton
        val dimLayout = viewHolder.dimLayout
        val checkImageView = viewHolder.checkImageView
        val draggingDimLayout = viewHolder.draggingDimLayout
        val fileSizeTextView = viewHolder.templateFileSizeTextView
        val addFirstPageButton = viewHolder.addFirstPageButton
        // The add-first-page cell shows only its button, with no shadow, image or title, and uses
        // a listener that only forwards popup requests.
        if (position == 0) {
            addFirstPageButton?.visibility = ViewGroup.VISIBLE
            thumbnailImageView?.templateTouchActionListener = DefaultTouchActionListener(this)
            thumbnailImageView?.useShadow = false
            thumbnailImageView?.setImageBitmap(null)
            titleTextView?.visibility = View.INVISIBLE
            return
        }
        // A position past the end of items leaves the row in its reset state.
        val item = this.items.getOrNull(position - 1) ?: return
        val templateItem = TemplateCustomDataController.findItemByKey(item.key)
        val isSelected = this.items.getOrNull(position - 1)?.isSelected ?: false
        val title = item.name
        titleTextView?.text = title
        titleTextView?.visibility = View.VISIBLE
        thumbnailImageView?.useShadow = true
        fileSizeTextView?.visibility = ViewGroup.GONE
        val assetFilename = item.assetFilename
        // Selection mode replaces the check mark and favorite toggling with the dim overlay
        // showing whether this item is selected.
        if (this.selectionMode) {
            dimLayout?.visibility = ViewGroup.VISIBLE
            viewHolder.selectionImageView?.setSelected(isSelected)
            dimLayout?.setSelected(isSelected)
            favoriteButton?.setOnClickListener(null)
        } else {
            // The check mark appears only on the row whose asset file name equals the shared
            // current key.
            if (SlideUpShared.currentKey == assetFilename) {
                checkImageView?.setSelected(true)
                checkImageView?.visibility = ViewGroup.VISIBLE
            } else {
                checkImageView?.visibility = ViewGroup.GONE
            }
            if (favoriteButton != null) {
                // Clicks are throttled to 300 ms. The button's selected state at click time
                // decides whether the template is removed from or added to the favorites.
                ViewMetrics.setThrottledClickListener(favoriteButton, 300L) {
                    if (favoriteButton.isSelected) {
                        TemplateFavoriteDataController.removeFavoriteList(templateItem?.fileName, true)
                        favoriteButton.setSelected(false)
                    } else {
                        TemplateFavoriteDataController.addFavoriteList(templateItem, true)
                        favoriteButton.setSelected(true)
                    }
                }
            }
        }
        // When favoriteVisible is false the dragging dim layout stays hidden from the reset above.
        if (this.favoriteVisible) {
            if (isSelected) {
                draggingDimLayout?.visibility = ViewGroup.VISIBLE
            } else {
                draggingDimLayout?.visibility = ViewGroup.GONE
            }
        }
        // The current template gets a highlighted thumbnail and a visible favorite button whose
        // state matches the stored favorites.
        if (SlideUpShared.currentKey == assetFilename) {
            thumbnailImageView?.setSelected(true)
            favoriteButton?.visibility = ViewGroup.VISIBLE
            if (TemplateFavoriteDataController.isExistFavorite(assetFilename)) {
                favoriteButton?.setSelected(true)
            } else {
                favoriteButton?.setSelected(false)
            }
        } else {
            favoriteButton?.visibility = ViewGroup.GONE
        }
        // A new listener is attached on every bind so it holds this row's current position and
        // item.
        thumbnailImageView?.templateTouchActionListener = ItemTouchActionListener(this, position, item)
        thumbnailImageView?.visibility = ViewGroup.VISIBLE
        // Thumbnail sources are tried in order; the first one present is used and the method
        // returns.
        val templateImage = item.image
        if (templateImage != null) {
            thumbnailImageView?.setImageResource(templateImage)
            return
        }
        val resourceName = item.resourceName
        if (resourceName != null) {
            DrawingResources.setImageFromResourceName(viewHolder.itemView.context, resourceName, thumbnailImageView)
            return
        }
        if (assetFilename != null) {
            val templateThumbnailDir = TemplateDataProvider.getTemplateThumbnailDir(item)
            // Prefer a cached thumbnail; fall back to rendering the template PDF
            try {
                // Builds the thumbnail file name and path inside the template's thumbnail
                // directory and looks for a cached copy of that file.
                val pdfFileAsset = TemplateDataController.toThumbnailFileName(assetFilename, templateThumbnailDir)
                val thumbAssetPath = "$templateThumbnailDir$pdfFileAsset"
                val thumbnailFile = DrawingResources.findCachedAssetFile(thumbAssetPath, pdfFileAsset)
                if (thumbnailFile != null) {
                    if (thumbnailImageView != null) {
                        // Glide loads the file without its disk cache.
                        Glide.with(context).load(thumbnailFile).diskCacheStrategy(DiskCacheStrategy.NONE).into(thumbnailImageView)
                    }
                    return
                }
            } catch (ignore: Exception) {
            }
            // Without a cached thumbnail the template PDF is copied from assets to the cache and
            // its first page is rendered at the fixed thumbnail size.
            val pdfAssetPath = "${TemplateDataProvider.getTemplateDir(item)}$assetFilename"
            val pdfFile = DrawingResources.copyAssetToCache(viewHolder.itemView.context, pdfAssetPath, assetFilename)
            val pdfCopyRight = item.assetCopyrighter
            val cryptoPdfCopyRight = if (pdfCopyRight.isNullOrEmpty()) "" else CryptoHelper.decryptStored(null, pdfCopyRight)
            val pdfBitmap = DrawingResources.renderPdfThumbnail(
                pdfFile,
                cryptoPdfCopyRight,
                DrawingResources.pdfThumbnailWidth,
                DrawingResources.pdfThumbnailHeight
            )
            // If rendering gives no bitmap, or the row has no thumbnail view, the thumbnail stays
            // empty.
            if (pdfBitmap == null || thumbnailImageView == null) {
                return
            }
            Glide.with(context).load(pdfBitmap).diskCacheStrategy(DiskCacheStrategy.NONE).into(thumbnailImageView)
        }
    }

    /**
     * A single layout serves both the add-first-page cell and the template cells; onBindViewHolder
     * shows or hides its parts by position.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflateView = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_template_custom_list, parent, false)
        return ItemViewHolder(inflateView)
    }

    /**
     * Looks up each child view once per inflated row so that later binds reuse the references.
     */
    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val addFirstPageButton = itemView.findViewById<ImageView>(R.id.id_add_first_page_btn)
        val checkImageView = itemView.findViewById<ImageView>(R.id.id_check_button)
        val dimLayout = itemView.findViewById<RelativeLayout>(R.id.id_dim_layout)
        val draggingDimLayout = itemView.findViewById<RelativeLayout>(R.id.id_dragging_dim_layout)
        val favoriteButton = itemView.findViewById<ImageButton>(R.id.template_favorite_btn)
        val selectionImageView = itemView.findViewById<ImageView>(R.id.template_custom_image_selection)
        val templateFileSizeTextView = itemView.findViewById<TextView>(R.id.id_template_custom_file_size)
        val templateTitleTextView = itemView.findViewById<TextView>(R.id.id_template_custom_file_name)
        val thumbnailImageView = itemView.findViewById<TemplateCustomShadowImageView>(R.id.template_custom_image)
        val spaceView1 = itemView.findViewById<View>(R.id.id_space1)
        val spaceView2 = itemView.findViewById<View>(R.id.id_space2)
    }
}
