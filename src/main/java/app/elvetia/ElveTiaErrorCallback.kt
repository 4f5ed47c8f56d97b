/*
 * Handles a failed digital content list request by showing the owner's retry view with the message
 * and code, then running the supplied failure action.
 */
package app.elvetia

class ElveTiaErrorCallback(val owner: EduElveTiaDownloadFragment, val onFailure: () -> Unit) : (String, Int) -> Unit {
    override fun invoke(message: String, code: Int) {
        owner.downloadListLayout?.showRetryView("get digital content list error : $message, $code")
        onFailure()
    }
}
