/*
 * Reports a category request error: shows a retry view with the message if the layout exists, then
 * always calls onFailure.
 */
package app.elvetia

class CategoryErrorHandler(
    private val fragment: EduElveTiaDownloadFragment,
    private val onFailure: () -> Unit
) : (String) -> Unit {
    override fun invoke(msg: String) {
        val listLayout = fragment.downloadListLayout
        listLayout?.showRetryView("get digital content category error : ${msg}")
        onFailure()
    }
}
