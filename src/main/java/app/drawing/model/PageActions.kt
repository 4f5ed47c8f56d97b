/*
 * Holds a mutable drop outcome for each of five page actions, each starting at NONE; isToastOnce
 * is true only for TOAST_ONCE.
 */
package app.drawing.model

class PageActions(
    var duplicateAction: DropOutcome = DropOutcome.NONE,
    var mergeAction: DropOutcome = DropOutcome.NONE,
    var pageSourceForEditAction: DropOutcome = DropOutcome.NONE,
    var scrapSourceForEditAction: DropOutcome = DropOutcome.NONE,
    var copyrightImagePasted: DropOutcome = DropOutcome.NONE
) {
    companion object {
        fun isToastOnce(outcome: DropOutcome): Boolean = when (outcome) {
            DropOutcome.TOAST_ONCE -> true
            else -> false
        }
    }
}
