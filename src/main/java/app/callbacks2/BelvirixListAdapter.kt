/*
 * Binds template thumbnails and a trailing promotion footer into a RecyclerView through
 * ListAdapter, which diffs each submitted ListItem list with TemplateDiffCallback.
 * onCreateViewHolder picks the layout from the view type ordinal, and onBindViewHolder either
 * fills the footer's store alert or fills a template row with its selection frame, favorite
 * button, name, subtitle and image. The row image is taken from a premium picture, a drawable id,
 * a named resource, a cached thumbnail file or a rendered PDF, tried in that order. The selection
 * is read from SlideUpShared, and each bound row adds its views and item back into SlideUpShared's
 * collections.
 */
package app.callbacks2

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.click.ClickDispatcher
import app.control.DrawingResources
import app.control.ViewMetrics
import app.listener.SlideUpShared
import app.pdf.settings.PromotionState
import com.bumptech.glide.Glide
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ShadowImageView
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataController
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataProvider
import com.belvirix.flexcilnote.ui.publicdata.TemplateFavoriteDataController
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.load.resource.gif.GifOptions
import com.bumptech.glide.request.RequestOptions
import geometry.CryptoHelper
import java.util.Locale

class BelvirixListAdapter : ListAdapter<ListItem, BelvirixListAdapter.PageListHolder>(TemplateDiffCallback) {

    /**
     * Copied into each holder's loader on every bind; the template subtitle is only shown when it
     * is non-null and contains the item's sub category.
     */
    var helper: RecyclerDataSource? = null

    /**
     * getItemViewType returns an ordinal of this enum, and onCreateViewHolder only compares
     * against TYPE_FOOTER's ordinal, so any other value gets the item layout.
     */
    enum class ViewType {
        TYPE_ITEM,
        TYPE_FOOTER
    }

    override fun getItemViewType(position: Int): Int {
        return getItem(position).viewType.ordinal
    }

    override fun onBindViewHolder(holder: PageListHolder, position: Int) {
        val item = getItem(position)

        // Footer rows only show the store alert, built unless PromotionState says the note edit
        // popup was closed, and every footer path returns before the template row code below.
        if (item.viewType == ViewType.TYPE_FOOTER) {
            holder.fileSizeText?.visibility = View.GONE
            val context = holder.context
            val state = PromotionState.Loader.load()
            val isClosed = state.isNoteEditPopupClose

            val alertBar = holder.alertLayout
            if (!isClosed) {
                // Highlight the "restore purchase" part of the alert text.
                try {
                    val template =
                        context.resources.getString(R.string.note_edit_premium_store_alert)
                    val color = context.resources.getColor(R.color.color_freeuser_popup_content_text, null)
                    val restoreText =
                        context.resources.getString(R.string.store_category_restore_purchase)
                    // Example: with restoreText "Restore" and a template that formats to "Tap
                    // Restore to restore", the lowercase search finds the first match at 4, so the
                    // span covers 4 up to 11. When there is no match, indexOf gives -1, setSpan
                    // throws and the catch hides the bar instead.
                    val finalString = String.format(template, restoreText)
                    val startPos = finalString.lowercase(Locale.ROOT)
                        .indexOf(restoreText.lowercase(Locale.ROOT))
                    val endPos = startPos + restoreText.length
                    val spannable = SpannableString(finalString)
                    spannable.setSpan(ForegroundColorSpan(color), startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    holder.alertText?.text = spannable
                    holder.alertCloseButton?.setOnClickListener(
                        v1.PromotionClickListener(holder, 2, state)
                    )
                    alertBar?.visibility = View.VISIBLE
                } catch (ignore: Exception) {
                    alertBar?.visibility = View.GONE
                }
                return
            }

            // With the popup closed the bar is hidden; both returns end the footer bind the same
            // way.
            if (alertBar != null) {
                alertBar.visibility = View.GONE
                return
            }
            return
        }

        // Copied on every bind, so the subtitle lookup below always uses the adapter's current
        // helper.
        holder.loader = helper
        // Recycled holders carry old state, so the size text, the new icon and the selection are
        // reset before they are decided again below.
        holder.fileSizeText?.visibility = View.GONE
        holder.newIcon?.visibility = View.GONE
        holder.itemView.setOnClickListener(com.amplifyframework.devmenu.SharedClickListener(13, holder))
        val imageView = holder.thumbnail
        val context = holder.context

        imageView?.selectedFrameColor = (
            context.resources.getColor(R.color.color_noteedit_selectedframe, null)
        )

        val selectionFrame = holder.selectionFrame
        selectionFrame?.visibility = View.GONE
        selectionFrame?.isSelected = false
        imageView?.isSelected = false

        val currentTitle = SlideUpShared.currentTitle
        val resourceName = item.resourceName
        val sectionType = item.sectionType
        val filename = item.assetFilename

        // Cover rows are matched by resource name against SlideUpShared.currentTitle, but only
        // while a title is set; otherwise, and for every other section, the row is selected when
        // its asset file name equals SlideUpShared.currentKey. Kotlin equality makes a null file
        // name match a null currentKey.
        if (currentTitle != null && sectionType == SectionAdapter.SectionType.SECTION_COVER.ordinal) {
            if (SlideUpShared.currentTitle == resourceName) {
                selectionFrame?.isSelected = true
                selectionFrame?.visibility = View.VISIBLE
                imageView?.isSelected = true
            }
        } else if (SlideUpShared.currentKey == filename) {
            selectionFrame?.isSelected = true
            selectionFrame?.visibility = View.VISIBLE
            imageView?.isSelected = true
        }

        val favoriteButton = holder.favoriteButton
        // updateFavoriteButton sets visibility and the click toggle; the selected state is set
        // right after from the favorites store, and the toggle reads it at click time to choose
        // between add and remove.
        PageListHolder.updateFavoriteButton(holder, favoriteButton, item)
        favoriteButton?.isSelected = TemplateFavoriteDataController.isExistFavorite(filename)

        // Every bind of a template row adds its frame, favorite button and item to SlideUpShared,
        // whether or not the row is selected.
        if (selectionFrame != null) {
            SlideUpShared.selectionImageViews.add(selectionFrame)
        }

        if (favoriteButton != null) {
            SlideUpShared.favoriteButtons.add(favoriteButton)
        }

        SlideUpShared.pendingItems.add(item)

        val premiumButton = holder.premiumButton
        premiumButton?.setOnClickListener(ClickDispatcher(14, holder))
        // The item is stored on the holder before any of its click listeners can fire.
        holder.item = item

        val templateType = SectionAdapter.SectionType.SECTION_TEMPLATE.ordinal
        val fileNameView = holder.fileNameText
        val itemName = item.name
        fileNameView?.visibility = View.VISIBLE

        // The name shows for template and NONE sections and is hidden for the rest. Template rows
        // also show loader.getItemName(sectionIndex) as the subtitle, but only if the loader holds
        // the item's sub category; otherwise it stays hidden from the reset above.
        if (sectionType == templateType) {
            fileNameView?.text = itemName

            val subCategory = item.subCategory
            if (subCategory != null) {
                val loader = holder.loader
                if (loader != null && loader.containsItem(subCategory)) {
                    holder.fileSizeText?.visibility = View.VISIBLE
                    holder.fileSizeText?.text =
                        holder.loader?.getItemName(item.sectionIndex)
                }
            }
        } else if (sectionType == SectionAdapter.SectionType.NONE.ordinal) {
            fileNameView?.text = itemName
        } else {
            fileNameView?.visibility = View.GONE
        }

        val advertiseImage = holder.advertiseImage
        val premiumImage = item.premiumTemplateImage

        // A premium image replaces the thumbnail: the advert view and premium button are shown,
        // the thumbnail is hidden and the item layout takes the premium alert dimensions.
        if (premiumImage != null) {
            premiumButton?.visibility = View.VISIBLE
            advertiseImage?.visibility = View.VISIBLE
            imageView?.visibility = View.GONE

            if (advertiseImage != null) {
                // Loaded as a still image with no disk cache, then center cropped and cross faded
                // over 300 ms.
                val request = Glide.with(context)
                    .load(premiumImage)
                    .set(GifOptions.DISABLE_ANIMATION, true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                val transition = DrawableTransitionOptions.withCrossFade(300)
                val transformation = CenterCrop()

                request
                    .transition(transition)
                    .apply(RequestOptions().transform(transformation))
                    .into(advertiseImage)
            }

            val layout = holder.itemLayout
            layout?.layoutParams?.width =
                context.resources.getDimension(R.dimen.noteedit_template_premium_alert_width)
                    .toInt()
            layout?.layoutParams?.height =
                context.resources.getDimension(R.dimen.noteedit_template_premium_alert_height)
                    .toInt()

            // The new icon only appears on premium rows with isNewIcon set; other rows keep it
            // hidden from the reset.
            if (item.isNewIcon) {
                holder.newIcon?.visibility = View.VISIBLE
            }
        } else {
            premiumButton?.visibility = View.GONE
            advertiseImage?.visibility = View.GONE
            imageView?.visibility = View.VISIBLE
            // Restoring the sizes captured at holder creation undoes a premium resize left on a
            // recycled holder; without it a normal row would keep the premium size.
            holder.defaultLayoutWidth?.let { holder.itemLayout?.layoutParams?.width = it }
            holder.defaultLayoutHeight?.let { holder.itemLayout?.layoutParams?.height = it }

            // Image sources are tried in order: a drawable id, then a named resource, then the
            // asset file name.
            val directImage = item.image
            if (directImage != null) {
                imageView?.setImageResource(directImage)
            } else if (resourceName != null) {
                DrawingResources.loadResourceImage(holder.itemView.context, resourceName, imageView)
            } else if (filename != null) {
                // A cached thumbnail file is tried first; any exception from the name lookup or
                // the cache search falls through to rendering the template file.
                val thumbnailDir = TemplateDataProvider.getTemplateThumbnailDir(item)

                try {
                    val thumbnailFileName = TemplateDataController.toThumbnailFileName(
                        filename,
                        thumbnailDir
                    )
                    val thumbnailFile =
                        DrawingResources.findCachedAssetFile(thumbnailDir + thumbnailFileName, thumbnailFileName)
                    if (thumbnailFile != null) {
                        if (imageView != null) {
                            Glide.with(context)
                                .load(thumbnailFile)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .into(imageView)
                            // The early return below skips the registration at the end of the
                            // method, so the view is added here instead.
                            SlideUpShared.thumbnailImageViews.add(imageView)
                        }
                        return
                    }
                } catch (ignore: Exception) {
                    // Fall back to rendering from the template file.
                }

                // The template file is copied into the cache and rendered by DrawingResources
                // within the PDF render minimum width and maximum height.
                val assetPath = TemplateDataProvider.getTemplateDir(item)
                val cachedAsset =
                    DrawingResources.copyAssetToCache(holder.itemView.context, assetPath + filename, filename)

                val copyrighter = item.assetCopyrighter
                val password = if (copyrighter != null && copyrighter.length != 0) CryptoHelper.decryptStored(null, copyrighter) else ""
                val pdfThumbnail = DrawingResources.renderPdfThumbnail(
                    cachedAsset,
                    password,
                    DrawingResources.getPdfRenderMinWidth(),
                    DrawingResources.getPdfRenderMaxHeight()
                )

                // When the render returns null, the view is cleared so no earlier thumbnail stays.
                if (pdfThumbnail != null && imageView != null) {
                    Glide.with(context)
                        .load(pdfThumbnail)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(imageView)
                } else if (imageView != null) {
                    Glide.with(context).clear(imageView)
                    imageView.setImageDrawable(null)
                }
            }
        }

        // Every path that did not return early adds the thumbnail view here, including premium
        // rows where it is hidden.
        if (imageView != null) {
            SlideUpShared.thumbnailImageViews.add(imageView)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageListHolder {
        val inflater = LayoutInflater.from(parent.context)
        // The item layout is inflated first and replaced for footer rows; any id absent from the
        // chosen layout makes findViewById return null, so every holder view is nullable and read
        // with safe calls.
        var itemView = inflater.inflate(R.layout.filem_template_item, parent, false)
        if (viewType == ViewType.TYPE_FOOTER.ordinal) {
            itemView = inflater.inflate(R.layout.filem_template_footer, parent, false)
        }
        return PageListHolder(
            parent.context,
            itemView!!
        )
    }

    /**
     * Finds its views once at creation and keeps the loader and item set during binding; the
     * default sizes are read here, before any bind can resize the layout.
     */
    class PageListHolder(
        val context: Context,
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {

        var loader: RecyclerDataSource? = null
        val thumbnail: ShadowImageView? =
            itemView.findViewById(R.id.template_image)

        val selectionFrame: ImageView? =
            itemView.findViewById(R.id.template_image_selection)

        val favoriteButton: ImageButton? =
            itemView.findViewById(R.id.template_favorite_btn)

        val advertiseImage: ImageView? =
            itemView.findViewById(R.id.template_advertise_image)

        val itemLayout: RelativeLayout? =
            itemView.findViewById(R.id.id_filem_template_item)

        // The item layout's size from the layout file, restored on rows without a premium image.
        val defaultLayoutWidth: Int? = itemLayout?.layoutParams?.width

        val defaultLayoutHeight: Int? = itemLayout?.layoutParams?.height

        val premiumButton: ImageView? =
            itemView.findViewById(R.id.id_premium_advertise_btn)

        val fileNameText: TextView? =
            itemView.findViewById(R.id.id_template_file_name)

        val fileSizeText: TextView? =
            itemView.findViewById(R.id.id_template_file_size)

        val newIcon: ImageView? =
            itemView.findViewById(R.id.iv_menu_new_icon)

        val alertText: TextView? =
            itemView.findViewById(R.id.note_edit_alert_text)

        val alertLayout: RelativeLayout? =
            itemView.findViewById(R.id.note_edit_alert_layout)

        val alertCloseButton: ImageView? =
            itemView.findViewById(R.id.note_edit_alert_close_btn)

        /**
         * The last bound item; footer binds return before setting it, so it stays null on footer
         * holders.
         */
        var item: ListItem? = null

        companion object {
            const val ITEM_MARGIN = 0

            /**
             * Shows the button only in template sections and only on the row whose asset file name
             * equals SlideUpShared.currentKey; other sections hide it and get no listener. Clicks
             * are throttled to 300 ms and look up the template by section index and file name,
             * removing the favorite when the button is selected and adding it when not, then
             * flipping the selection.
             */
            fun updateFavoriteButton(
                holder: PageListHolder,
                favoriteButton: ImageButton?,
                item: ListItem
            ) {
                val currentKey = SlideUpShared.currentKey
                val assetFilename = item.assetFilename
                val isSelected = currentKey == assetFilename
                val templateType = SectionAdapter.SectionType.SECTION_TEMPLATE.ordinal

                if (item.sectionType == templateType) {
                    if (isSelected) {
                        favoriteButton?.visibility = View.VISIBLE
                    } else {
                        favoriteButton?.visibility = View.GONE
                    }

                    // Without a button there is nothing to attach the listener to, so the method
                    // ends here.
                    val capturedButton = favoriteButton ?: return
                    ViewMetrics.setThrottledClickListener(capturedButton, 300L) {
                        val templateItem = TemplateDataController.getTemplateItemWithFileName(
                            item.sectionIndex,
                            item.assetFilename
                        )
                        if (capturedButton.isSelected) {
                            TemplateFavoriteDataController.removeFavoriteList(templateItem?.fileName, true)
                            capturedButton.isSelected = false
                        } else {
                            TemplateFavoriteDataController.addFavoriteList(templateItem, true)
                            capturedButton.isSelected = true
                        }
                    }
                } else {
                    favoriteButton?.visibility = View.GONE
                }
            }
        }
    }
}
