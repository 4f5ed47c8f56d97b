/*
 * Fills store product cards in a RecyclerView, where each holder carries both a compact and a
 * regular content group and only one is shown. setItems replaces the backing list.
 * onBindViewHolder picks a group with ViewMetrics.isCompactLayout and passes it to setProductView,
 * which sets the title, background image, new badge and action button for that product. The
 * button's label and enabled state come from TemplateDataController for templates and from the
 * sticker adapter for sticker packs. Card clicks and template loads go out through
 * ProductActionListener.
 */
package app.store.product

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.control.ViewMetrics
import app.purchase.store.ProductDetailsItem
import app.purchase.store.StoreLauncher
import app.sticker.StickerProviderHolder
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade
import com.bumptech.glide.request.target.Target
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataController
import com.google.android.material.card.MaterialCardView

/**
 * Suppresses the lint warning about notifyDataSetChanged across the whole class.
 */
@SuppressLint("NotifyDataSetChanged")
class ProductListAdapter (): RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    /**
     * Backing list; setItems refills it in place rather than replacing the reference.
     */
    private val items: MutableList<ProductDetailsItem> = mutableListOf()
    /**
     * Holds the loading view of the most recently bound holder only, because every bind overwrites
     * it.
     */
    private var loadingLayout: RelativeLayout? = null
    var listener: ProductActionListener? = null

    interface ProductActionListener {
        fun onProductClick(item: ProductDetailsItem)
        fun onPurchaseRequested(moneyContent: String, contentId: String, contentTitle: String, callback: () -> Unit)
        fun onTemplateLoadRequested(callback: () -> Unit)
    }

    /**
     * Does nothing when parent is null, and returns early if the group has no title view, before
     * any listener is attached.
     */
    fun setProductView(parent: ViewGroup?, context: Context, item: ProductDetailsItem) {
        if (parent == null) {
            return
        }
        val ivProdBg = parent.findViewById<ImageView>(R.id.iv_prod_bg)
        val llProductView = parent.findViewById<LinearLayout>(R.id.ll_product_view)
        val titleTextView = parent.findViewById<TextView>(R.id.tv_prod_title) ?: return
        val priceTextView = parent.findViewById<TextView>(R.id.tv_product_price)
        val ivNewIcon = parent.findViewById<ImageView>(R.id.iv_new_icon)
        val btnPurchaseProduct = parent.findViewById<CardView>(R.id.btn_purchase_product)
        // A click switches the button at once to the disabled "added" look. For templates it then
        // loads TemplateDataController right away and loads it again in the callback passed to
        // onTemplateLoadRequested. With no listener set, only the first load runs.
        btnPurchaseProduct.setOnClickListener {
            priceTextView.text = context.getText(R.string.belvirix_premium_added_template)
            btnPurchaseProduct.isEnabled = false
            btnPurchaseProduct.setCardBackgroundColor((context.resources.getColor(R.color.colorTransparent, null)))
            (btnPurchaseProduct as MaterialCardView).setStrokeColor(context.resources.getColor(R.color.color_store_purchase_btn_disable, null))
            priceTextView.setTextColor(context.resources.getColor(R.color.color_store_purchase_btn_disable, null))
            if(item.prodCategory == "Template") {
                TemplateDataController.load(context)
                listener?.onTemplateLoadRequested {
                    TemplateDataController.load(context)
                }
            }
        }
        llProductView.setOnClickListener {
            listener?.onProductClick(item)
        }

        // Stays true for products that are neither Template nor StickerPack, so their button
        // remains enabled.
        var enableButton = true
        val isTemplate = item.prodCategory == "Template"
        val isStickerpack = item.prodCategory == "StickerPack"

        // There are three cases. A template that is not found gets the "add" label and an enabled
        // button. One that is found and for which findItemByUpdateTime returns true gets the
        // "needs update" label and stays enabled. One that is found and returns false gets the
        // "added" label and is disabled. For example, an installed template whose update time
        // differs from item.updateTime falls into the second case.
        if (isTemplate) {
            val contentId = item.contentId
            val found = TemplateDataController.findItemBycontentId(contentId)
            val versionUpdated = if (found) {
                TemplateDataController.findItemByUpdateTime(contentId, item.updateTime)
            } else false

            if (found && !versionUpdated)
            {
                enableButton = false
                priceTextView.text = context.getText(
                        R.string.belvirix_premium_added_template)
            }
            else if(found && versionUpdated)
            {
                enableButton = true
                priceTextView.text = context.getText(
                        R.string.belvirix_premium_needupdate_template)
            } else
            {
                enableButton = true
                priceTextView.text = context.getText(R.string.belvirix_premium_add_template)
            }
        }

        if (isStickerpack) {
            // Enabled only when the sticker adapter does not yet have this content id; a new
            // StickerProviderHolder is created on each bind.
            enableButton = !(StickerProviderHolder().getStickerAdapter().hasContent(item.contentId))
            if(enableButton)
            {
                priceTextView.text = context.getText(R.string.add_stickerpack)
            } else
            {
                priceTextView.text = context.getText(R.string.belvirix_premium_added_template)
            }
        }

        // All button colours follow enableButton. When enabled, the button gets a filled
        // background (the compact variant in compact layout), the enabled text colour and a
        // transparent stroke. When disabled, it gets a transparent background with the disabled
        // colour on both stroke and text.
        btnPurchaseProduct.isEnabled = enableButton
        if (ViewMetrics.isCompactLayout())
        {
            btnPurchaseProduct.setCardBackgroundColor((context.resources.getColor(
                if(enableButton) R.color.color_premium_download_btn_background_enable_compact else R.color.colorTransparent, null)))
        }
        else {
            btnPurchaseProduct.setCardBackgroundColor((context.resources.getColor(
                if(enableButton) R.color.color_premium_download_btn_background_enable else R.color.colorTransparent, null)))
        }
        priceTextView.setTextColor(context.resources.getColor(
            if(enableButton) R.color.color_premium_download_btn_text_enable else R.color.color_store_purchase_btn_disable, null))
        (btnPurchaseProduct as MaterialCardView).setStrokeColor(context.resources.getColor(
            if(enableButton) R.color.colorTransparent else R.color.color_store_purchase_btn_disable, null))

        // Items without a content id get no purchase button
        if(item.contentId.isEmpty())
        {
            btnPurchaseProduct.visibility = View.GONE
        }

        // Only the first background entry is used, so prodBackgroundList must hold at least one
        // element.
        Glide.with(context).load(item.prodBackgroundList[0])
            .override(Target.SIZE_ORIGINAL)
            .transition(withCrossFade(300))
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .listener(CategoryLevel())
            .into(ivProdBg)
        // The title is written only when both a first description and a first title exist;
        // otherwise the title view keeps its current text.
        val description = item.prodDesc.getOrNull(0)
        if (description != null) {
            val title = item.prodTitle.getOrNull(0)
            if (title != null) {
                // Title is either a string resource id or a plain string
                if (title is Int) {
                    titleTextView.text = context.getString(title)
                }else
                {
                    (title as? String)?.let { titleTextView.text = it }
                }
            }
        }
        // The "new" badge is shown only while premiumNewContentConfig reports this content id as
        // shown recently.
        if(StoreLauncher.premiumNewContentConfig.isShownRecently(item.contentId))
        {
            ivNewIcon.visibility = View.VISIBLE
        } else
        {
            ivNewIcon.visibility = View.GONE
        }
    }

    /** The products of the category the store shows; the caller notifies the adapter. */
    fun setItems(products: List<ProductDetailsItem>) {
        // Because the elements are copied in with clear and addAll, later changes to the caller's
        // list are not seen until setItems is called again.
        items.clear()
        items.addAll(products)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The lookups use as? ViewGroup, so a missing group becomes null and setProductView returns
     * without binding.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val productViewCompact = (holder.itemView.findViewById<View>(
                R.id.viewholder_product_content_compact) as? ViewGroup)
        val productView = (holder.itemView.findViewById<View>(
                R.id.viewholder_product_content) as? ViewGroup)
        if (ViewMetrics.isCompactLayout()) {
            productViewCompact?.visibility = View.VISIBLE
            productView?.visibility = View.GONE
            loadingLayout = productViewCompact?.findViewById(R.id.id_viewholder_content_loading)
            setProductView(productViewCompact, holder.itemView.context, item)
        }else
        {
            productViewCompact?.visibility = View.GONE
            productView?.visibility = View.VISIBLE
            loadingLayout = productView?.findViewById(R.id.id_viewholder_content_loading)
            setProductView(productView, holder.itemView.context, item)
        }
        if (items.isEmpty()) {
            loadingLayout?.visibility = View.VISIBLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is ignored, so every row inflates the same viewholder_product_list layout.
        return ProductViewHolder(parent)
    }

    inner class ProductViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.viewholder_product_list, parent, false)) {

    }
}
