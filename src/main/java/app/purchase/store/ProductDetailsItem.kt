package app.purchase.store

import com.belvirix.flexcilnote.edu.R

/**
 * Describes one store product; contentId is the key findPremiumCategory checks for new content.
 */
data class ProductDetailsItem(
    val prodId: Int = 14,
    val prodBackground: Int = R.drawable.ic_prod_premiun_bg,
    val prodTitle: ArrayList<Any>,
    val prodDesc: ArrayList<Any>,
    val prodPrice: String = "",
    val prodActionType: ProductActionType,
    val discountRate: Int = 50,
    val prodBackgroundList: ArrayList<Any>,
    val prodCategory: String,
    val contentId: String,
    val createTime: Long,
    val updateTime: Long,
    val contentSize: Long,
    val stickerCount: Int,
    val subCategory: String? = null
)
