/*
 * Closes the owner's balloon popup, if any, and then selects the reported category on the owner
 * fragment.
 */
package app.elvetia

class CategoryPopupSelectListener(val owner: EduElveTiaDownloadFragment) : DownloadCallback {

	override fun notifyDownloadStatus(index: Int, category: CategoryItem) {
		owner.ballonContainer?.hidePopup()
		owner.selectCategory(index, category)
	}
}
