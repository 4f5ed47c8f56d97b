/*
 * Reports a category request failure: shows a retry view with a fail message when the layout
 * exists, and calls onFailure even when it does not.
 */
package app.elvetia

class CategoryFailureHandler(
    private val fragment: EduElveTiaDownloadFragment,
    private val onFailure: () -> Unit
) : (String) -> Unit {
    override fun invoke(msg: String) {
        val listLayout = fragment.downloadListLayout
        listLayout?.showRetryView("get digital content category fail : ${msg}")
        onFailure()
    }
}
