package app.purchase.store

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.ArrayMap
import app.billing.BillingClientWrapper
import app.billing.BillingSetupListener
import app.premium.NewContentTracker
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.store.BelvirixStoreActivity

/**
 * Holds store products grouped by category name; findPremiumCategory reads it, so a category with
 * no entry here never counts as having new content.
 */
object StoreLauncher {
    val categoryMap = ArrayMap<String, ArrayList<ProductDetailsItem>>()

    /** The store's products by category, as the note editor reads them. */
    val productDetailsMap: ArrayMap<String, ArrayList<ProductDetailsItem>> get() = categoryMap

    var premiumNewContentConfig = NewContentTracker()

    // Returns the category if any of its products has content flagged as new.
    fun findPremiumCategory(category: String): String? {
        val productList = categoryMap[category]
        if (productList != null) {
            for (item in productList) {
                if (premiumNewContentConfig.isShownRecently(item.contentId)) {
                    return category
                }
            }
        }
        return null
    }

    /**
     * Maps a known product id to its localized title; any other id is returned unchanged, e.g.
     * "sticker.x" yields "sticker.x".
     */
    fun getProductTitle(context: Context, prodId: String): String {
        val titleRes = when (prodId) {
            "flexcilnote.premium" -> R.string.belvirix_premium
            "com.belvirix.flexcilnote.standard" -> R.string.purchase_window_tab_belvirix_standard
            "com.belvirix.flexcilnote.planner2021" -> R.string.purchase_window_tab_color_diary
            "com.belvirix.flexcilnote.plannerpack2021" -> R.string.purchase_window_tab_standard_planner_pack
            "package.belvirix.business2022" -> R.string.business_diary_package_purchase_fullwindow_header_title
            "planner.belvirix.business2022" -> R.string.business_diary_purchase_fullwindow_header_title
            "package.belvirix.belvirix2023" -> R.string.diary_digital_package_purchase_window_header_title
            "planner.belvirix.belvirix2023" -> R.string.digital_2023_diary_purchase_fullwindow_header_title
            "planner.sanrio.cinnamoroll2022" -> R.string.cinnamoroll_diary_purchase_window_header_title
            "planner.sanrio.cinnamorollundated" -> R.string.cinnamoroll_undated_diary_purchase_window_header_title
            "planner.sanrio.hellokitty2022" -> R.string.kitty_diary_purchase_window_header_title2
            "planner.sanrio.hellokittyundated" -> R.string.kitty_undated_diary_purchase_window_header_title2
            "planner.sanrio.mymelody_kuromi2022" -> R.string.mymelody_diary_purchase_window_header_title
            "planner.sanrio.mymelody_kuromiundated" -> R.string.mymelody_undated_diary_purchase_window_header_title2
            else -> -1
        }
        // -1 marks an unknown id, so getString is called only with a resource picked above.
        return if (titleRes != -1) context.getString(titleRes) else prodId
    }

    /**
     * The settings page's premium button: the store's purchase flow of the category's product
     * ("Premium" is sold as flexcilnote.premium), on a billing client of its own, which tells the
     * outcome (a payment that fails as a toast, a purchase as owned products).
     */
    fun launchPurchase(activity: Activity, category: String?) {
        val productId = if (category == "Premium") "flexcilnote.premium" else category ?: return
        val billing = BillingClientWrapper(activity)
        val onConnected = { billing.queryProductDetails { billing.launchBillingFlow(activity, productId) } }
        billing.billingClient.startConnection(BillingSetupListener(billing, onConnected) { _, _ -> billing.endConnection() })
    }

    /**
     * When isDirectStartCategory is false, the first category with new content wins, in the order
     * Planner, Sticker, StickerPack, Template, and directStartCategory is used only if none has
     * any.
     */
    fun openStore(activity: Activity, directStartCategory: String? = "Premium", isDirectStartCategory: Boolean = false) {
        val category = if (isDirectStartCategory) {
            directStartCategory
        } else {
            findPremiumCategory("Planner")
                ?: findPremiumCategory("Sticker")
                ?: findPremiumCategory("StickerPack")
                ?: findPremiumCategory("Template")
                ?: directStartCategory
        }
        val intent = Intent(activity, BelvirixStoreActivity::class.java)
        // The extra keys "Start Category" and "IsDirectStartCategory" must match what
        // BelvirixStoreActivity reads; category may be null when directStartCategory is null.
        intent.putExtra("Start Category", category)
        intent.putExtra("IsDirectStartCategory", isDirectStartCategory)
        // Request code 4512 identifies this launch when the result comes back to the activity.
        activity.startActivityForResult(intent, 4512)
        // Called right after starting the activity so the store slides up from the bottom instead
        // of using the default transition.
        activity.overridePendingTransition(
            com.google.android.material.R.anim.design_bottom_sheet_slide_in,
            com.google.android.material.R.anim.design_bottom_sheet_slide_out
        )
    }
}
