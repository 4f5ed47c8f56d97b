package app.passwordinput

import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailLoginRegisterLayout

/**
 * Action 0 reports isForce to the login layout's listener.
 */
class EduBackgroundTask(
    private val action: Int,
    private val href: Any,
    private val isForce: Boolean
) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
                val instance = href as BelvirixEduEmailLoginRegisterLayout
                instance.listener?.onAuthResult(isForce)
            }
            // Any other action was the Firebase Installations refresh that the shrinker merged into
            // this class; it needs that library's private members and is left out (see README).
        }
    }
}
