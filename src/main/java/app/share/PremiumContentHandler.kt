/*
 * Turns fetched premium content entries into store items. Each entry becomes a ProductDetailsItem
 * appended to its category's list in the given map. Non-empty categories are then copied into
 * StoreLauncher.categoryMap, the edit layout reloads its premium section, and a template update
 * starts on the IO dispatcher.
 */
package app.share

import app.premium2.PremiumContents
import app.purchase.store.ProductActionType
import app.purchase.store.ProductDetailsItem
import app.purchase.store.StoreLauncher
import com.belvirix.flexcilnote.ui.slideup.NoteEditLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class PremiumContentHandler(
    contentMap: Map<String, List<ProductDetailsItem>>,
    private val layout: NoteEditLayout?,
) : (List<PremiumContents>) -> Unit {
    // The lists of the given map are filled in place.
    @Suppress("UNCHECKED_CAST")
    private val contentMap: Map<String, MutableList<ProductDetailsItem>> =
        contentMap as Map<String, MutableList<ProductDetailsItem>>

    override fun invoke(premiumContentList: List<PremiumContents>) {
        for (premiumContents in premiumContentList) {
            val categoryKey = premiumContents.category
            // A category missing from the map yields null, so entries in that category are built
            // but dropped.
            val itemsList = this.contentMap[categoryKey]

            // The title and the description each become a one-element list, and the action type is
            // NONE.
            val itemDetails = ProductDetailsItem(
                arrayListOf(premiumContents.title),
                arrayListOf(premiumContents.description),
                ProductActionType.NONE,
                premiumContents.images.toMutableList(),
                premiumContents.category,
                premiumContents.id,
                premiumContents.createTime,
                premiumContents.updateTime,
                premiumContents.contentSize,
                premiumContents.stickerCount,
                premiumContents.subCategory
            )

            // Items are appended; the lists are not cleared here, so they keep whatever they held
            // before the call.
            itemsList?.add(itemDetails)
        }

        // The copies keep StoreLauncher's lists apart from the map's lists; an empty category
        // leaves any existing entry there untouched.
        for ((category, items) in this.contentMap) {
            if (items.isNotEmpty()) {
                StoreLauncher.categoryMap[category] = ArrayList(items)
            }
        }

        this.layout?.loadPremiumSection()

        CoroutineScope(Dispatchers.IO).launch(block = UpdatePremiumTemplateTask())
    }
}
