/*
 * Calls hideAll on the owner's slide-up container, if present, and then selects the reported
 * category on the owner fragment.
 */
package app.elvetia

class CategorySlideUpSelectListener(val owner: EduElveTiaDownloadFragment) : DownloadObserver {

	override fun notifyDownloadUpdate(index: Int, category: CategoryItem) {
		owner.slideUpContainer?.hideAll()
		owner.selectCategory(index, category)
	}
}
