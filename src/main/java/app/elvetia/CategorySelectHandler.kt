package app.elvetia

import android.view.View

/**
 * Tap on a row of the slide-up category picker: hands the row's position and category to the
 * adapter's listener. [kind] names the picker the row belongs to (1 = slide-up); it is the only one
 * built so far.
 */
class CategorySelectHandler(
    private val adapter: SlideUpCategoryAdapter,
    private val position: Int,
    private val category: CategoryItem,
    @Suppress("unused") private val kind: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        adapter.listener?.notifyDownloadProgress(position, category)
    }
}
