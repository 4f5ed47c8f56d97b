/*
 * Binds a list of favorite templates into RecyclerView rows, each showing a thumbnail, a name, a
 * size label and a favorite toggle. Because holders are recycled, onBindViewHolder first resets
 * every view it touches. It then marks only the row whose assetFilename equals
 * SlideUpShared.currentKey as selected, and shows the favorite button on that row alone. Touching
 * a thumbnail writes that item's assetFilename into SlideUpShared.currentKey and reports the item
 * to the callback. Thumbnails come from a drawable id, a resource name, a cached thumbnail file
 * or, as a last resort, a bitmap rendered from the template file itself.
 */
package app.template

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.control.DrawingResources
import app.control.ViewMetrics
import app.listener.ListType
import app.listener.SlideUpShared
import com.bumptech.glide.Glide
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.publicdata.NotePageConfigureItem
import com.belvirix.flexcilnote.ui.publicdata.TemplateCustomDataController
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataController
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataProvider
import com.belvirix.flexcilnote.ui.publicdata.TemplateFavoriteDataController
import com.belvirix.flexcilnote.ui.publicdata.TemplateItem
import com.belvirix.flexcilnote.ui.publicdata.toSizeText
import com.belvirix.flexcilnote.ui.template.TemplateFavoriteShadowImageView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import geometry.CryptoHelper

class TemplateFavoriteAdapter(val context: Context, listener: TemplateFavoriteCallback?) :
    androidx.recyclerview.widget.RecyclerView.Adapter<TemplateFavoriteAdapter.TemplateFavoriteViewHolder>() {

    /**
     * Width given to both spacer views of every row, taken from DrawingResources.noteEditItemSpace
     * and truncated to Int.
     */
    val itemWidth = DrawingResources.noteEditItemSpace.toInt()
    val listener: TemplateFavoriteCallback?
    val items = ArrayList<TemplateFavoriteListItem>()

    init {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateFavoriteViewHolder {
        val itemView = android.view.LayoutInflater.from(parent.context)
            .inflate(R.layout.viewholder_template_favorite_list, parent, false)
        return TemplateFavoriteViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: TemplateFavoriteViewHolder, position: Int) {
        // A position with no entry returns without binding rather than throwing.
        val item = this.items.getOrNull(position) ?: return
        val thumbnailView = holder.thumbnailView
        if (thumbnailView != null) {
            thumbnailView.selectedFrameColor = this.context.resources.getColor(R.color.color_noteedit_selectedframe, null)
        }
        if (thumbnailView != null) {
            // The selection frame, check image and dim overlay are cleared first because a
            // recycled holder still carries them from its previous row; the currentKey check below
            // turns them back on only for the selected row.
            thumbnailView.isSelected = false
        }
        val selectionImage = holder.selectionImage
        if (selectionImage != null) {
            selectionImage.visibility = View.GONE
        }
        if (selectionImage != null) {
            selectionImage.isSelected = false
        }
        val relativeLayout = holder.dimLayout
        if (relativeLayout != null) {
            relativeLayout.visibility = View.GONE
        }
        val space1 = holder.spaceView1
        if (space1 != null) {
            // Only the existing layout params object is changed; a view without params keeps its
            // width.
            space1.layoutParams?.width = this.itemWidth
        }
        val space2 = holder.spaceView2
        if (space2 != null) {
            space2.layoutParams?.width = this.itemWidth
        }
        val fileName = item.assetFilename
        // Selection is matched by assetFilename, so any two items sharing a file name would both
        // show as selected.
        if (SlideUpShared.currentKey == fileName) {
            if (selectionImage != null) {
                selectionImage.isSelected = true
            }
            if (selectionImage != null) {
                selectionImage.visibility = View.VISIBLE
            }
            if (thumbnailView != null) {
                thumbnailView.isSelected = true
            }
        }
        val textView = holder.fileNameText
        if (textView != null) {
            textView.text = item.name
        }
        val item2: TemplateItem?
        if (item.isCustomTemplate) {
            item2 = TemplateCustomDataController.findItemByKey(item.key)
        } else {
            item2 = TemplateDataController.getTemplateItemWithFileName(item.sectionIndex, fileName)
        }
        if (item2 != null) {
            val textView2 = holder.fileSizeText
            if (textView2 != null) {
                textView2.visibility = View.VISIBLE
            }
            if (textView2 != null) {
                // The stored size value is mapped to a NotePageConfigureItem.Size and formatted by
                // toSizeText.
                textView2.text = NotePageConfigureItem.Size.fromValue(item2.size).toSizeText()
            }
        }
        val favoriteButton = holder.favoriteButton
        // The favorite toggle exists only on the selected row; every other row hides it.
        if (SlideUpShared.currentKey == fileName) {
            if (favoriteButton != null) {
                favoriteButton.visibility = View.VISIBLE
            }
            // isSelected is set from the stored favorite state on every bind, since recycled
            // holders keep the previous row's value.
            if (TemplateFavoriteDataController.isExistFavorite(fileName)) {
                if (favoriteButton != null) {
                    favoriteButton.isSelected = true
                }
            } else if (favoriteButton != null) {
                favoriteButton.isSelected = false
            }
            if (favoriteButton != null) {
                // Repeated taps within 300 ms are throttled. Each accepted tap reads the button's
                // current isSelected to decide between removing and adding the favorite, flips the
                // button to match, then asks the callback to refresh.
                ViewMetrics.setThrottledClickListener(favoriteButton, 300L) {
                    if (favoriteButton.isSelected) {
                        TemplateFavoriteDataController.removeFavoriteList(item2?.fileName, true)
                        favoriteButton.isSelected = false
                        listener?.onRefresh()
                    } else {
                        TemplateFavoriteDataController.addFavoriteList(item2, true)
                        favoriteButton.isSelected = true
                        listener?.onRefresh()
                    }
                }
            }
        } else {
            if (favoriteButton != null) {
                favoriteButton.visibility = View.GONE
            }
        }

        val templateImageView = holder.thumbnailView
        if (templateImageView != null) {
            // The listener is replaced on each bind, so its callbacks capture this row's item and
            // dim layout rather than those of an earlier row.
            templateImageView.setTemplateTouchActionListener(object : TemplateTouchActionListener {
                override fun onShowMenu(view: View?, listType: ListType) {
                    if (listener != null) {
                        listener.target(view, item.key, listType)
                    }
                    // The dim overlay is shown only when a view is given, after the callback has
                    // received the view, key and list type.
                    if (view != null && relativeLayout != null) {
                        relativeLayout.visibility = View.VISIBLE
                    }
                }

                override fun onSelected() {
                    // The shared key is updated before the callback runs, so the callback already
                    // sees the new selection.
                    SlideUpShared.currentKey = item.assetFilename
                    if (listener != null) {
                        listener.onItemSelected(item)
                    }
                }
            })
        }
        if (templateImageView != null) {
            templateImageView.visibility = View.VISIBLE
        }
        // Sources are tried in order: drawable id, then resource name, then a file name. If none
        // is set, the thumbnail keeps its old image.
        val image = item.image
        if (image != null) {
            templateImageView?.setImageResource(image)
        } else {
            val resourceName = item.resourceName
            if (resourceName != null) {
                val context = holder.itemView.context
                DrawingResources.setImageFromResourceName(context, resourceName, templateImageView)
            } else {
                if (fileName != null) {
                    val thumbnailDir = TemplateDataProvider.getTemplateThumbnailDir(item)
                    try {
                        // A cached thumbnail is looked up under the thumbnail directory joined
                        // with the derived thumbnail name. When found, Glide loads it with disk
                        // caching off and the bind ends here.
                        val thumbnailName = TemplateDataController.toThumbnailFileName(fileName, thumbnailDir)
                        val imageFile = DrawingResources.findCachedAssetFile(thumbnailDir + thumbnailName, thumbnailName)
                        if (imageFile != null) {
                            if (templateImageView != null) {
                                Glide.with(this.context).asDrawable().load(imageFile)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE).into(templateImageView)
                            }
                            return
                        }
                    } catch (th: Exception) {
                        // no cached thumbnail; render it from the template file below
                    }
                    val templateDir = TemplateDataProvider.getTemplateDir(item)
                    // Fallback: the template file is copied from its template directory into the
                    // cache and rendered to a bitmap.
                    val imageFile = DrawingResources.copyAssetToCache(holder.itemView.context, templateDir + fileName, fileName)
                    val password = item.assetCopyrighter
                    // A null or empty assetCopyrighter gives an empty string; otherwise the value
                    // goes through CryptoHelper.decryptStored with a null first argument, and the
                    // result is handed to the renderer.
                    var copyright = password?.let {
                        if (it.isEmpty()) {
                            ""
                        } else {
                            CryptoHelper.decryptStored(null, it)
                        }
                    } ?: ""

                    val pdfRenderMinWidth = DrawingResources.pdfRenderMinWidth
                    // Rendering is bounded by the minimum width and maximum height held in
                    // DrawingResources.
                    val imageBitmap = DrawingResources.renderPdfThumbnail(
                        imageFile,
                        copyright,
                        pdfRenderMinWidth,
                        DrawingResources.pdfRenderMaxHeight
                    )

                    // When rendering yields no bitmap, nothing is loaded into the view.
                    if (imageBitmap != null) {
                        if (templateImageView != null) {
                            Glide.with(this.context)
                                .load(imageBitmap)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .into(templateImageView)
                        }
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        val list = this.items
        return if (list.isNullOrEmpty()) 0 else list.size
    }

    /**
     * Every view lookup is nullable, so a layout lacking one of these ids only skips that part of
     * binding.
     */
    class TemplateFavoriteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnailView: TemplateFavoriteShadowImageView? = itemView.findViewById(R.id.template_favorite_image)

        val favoriteButton: ImageButton? = itemView.findViewById(R.id.template_favorite_btn)

        val selectionImage: ImageView? = itemView.findViewById(R.id.template_favorite_image_selection)

        val fileNameText: TextView? = itemView.findViewById(R.id.id_template_favorite_file_name)

        val fileSizeText: TextView? = itemView.findViewById(R.id.id_template_favorite_file_size)

        val dimLayout: RelativeLayout? = itemView.findViewById(R.id.id_dim_layout)

        val spaceView1: View? = itemView.findViewById(R.id.id_space1)

        val spaceView2: View? = itemView.findViewById(R.id.id_space2)
    }
}
