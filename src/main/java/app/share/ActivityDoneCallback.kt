package app.share

import com.belvirix.flexcilnote.activities.WritingViewActivity

/**
 * Runs when the template picker closes. The add-page flow reports its close through the
 * listener's own onClose, so nothing is left to do for the activity here.
 */
class ActivityDoneCallback(@Suppress("unused") private val activity: WritingViewActivity) : () -> Unit {
    override fun invoke() = Unit
}
