/*
 * Describes one store item, a product or premium content, identified by contentId, with its
 * titles, descriptions, backgrounds, category, timestamps, size and sticker count.
 */
package app.purchase.store

import com.belvirix.flexcilnote.edu.R

/**
 * The secondary constructor leaves the fields with defaults unset: prodId 14, the premium
 * background, an empty price, discountRate 50 and a null subCategory. It copies its List argument
 * into a new ArrayList, so callers can pass any List.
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
) {
    /** A premium content entry: no price, product id, background or discount of its own. */
    constructor(
        prodTitle: ArrayList<Any>, prodDesc: ArrayList<Any>, prodActionType: ProductActionType,
        prodBackgroundList: List<Any>, prodCategory: String, contentId: String, createTime: Long,
        updateTime: Long, contentSize: Long, stickerCount: Int, subCategory: String?
    ) : this(
        prodTitle = prodTitle, prodDesc = prodDesc, prodActionType = prodActionType,
        prodBackgroundList = ArrayList(prodBackgroundList), prodCategory = prodCategory, contentId = contentId,
        createTime = createTime, updateTime = updateTime, contentSize = contentSize,
        stickerCount = stickerCount, subCategory = subCategory
    )
}
