/*
 * Handles a category response. With no categories it shows a retry view and calls onFailure.
 * Otherwise it saves the categories in ElveTiaCategoryStore and only then starts loading contents
 * on the IO dispatcher in the fragment's lifecycle scope, passing onComplete and onFailure on to
 * loadContents.
 */
package app.elvetia

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import response.EduElveTiaCategoryResponse

class CategoryResultHandler(
    private val fragment: EduElveTiaDownloadFragment,
    private val onFailure: () -> Unit,
    private val onComplete: () -> Unit
) : (EduElveTiaCategoryResponse) -> Unit {
    override fun invoke(result: EduElveTiaCategoryResponse) {
        val categories: Collection<EduElveTiaCategoryResponse.DigitalCategoryInfo>? = result.categories

        val hasCategories = if (categories == null || categories.isEmpty()) 0 else 1
        if (hasCategories == 0) {
            val listLayout = fragment.downloadListLayout
            listLayout?.showRetryView("get digital content category fail : category is null")
            onFailure()
        } else {
            if (result.categories?.isNotEmpty() == true) {
                // requireContext throws IllegalStateException if the fragment is not attached at
                // this point.
                val context = fragment.requireContext()
                ElveTiaCategoryStore.updateCategories(context, result)
            }
            // Loading runs in the fragment's lifecycle scope, so it is cancelled when the fragment
            // is destroyed.
            fragment.lifecycleScope.launch(Dispatchers.IO) {
                fragment.loadContents(onComplete, onFailure)
            }
        }
    }
}
