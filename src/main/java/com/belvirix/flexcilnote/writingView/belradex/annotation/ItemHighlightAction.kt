/*
 * Handles a highlight action on an annotation item. For a non-negative pageIndex it dismisses the
 * fragment's balloon popup, if there is one, then posts a DelayedActionRunnable with pageIndex, 2
 * and the fragment on the view after 200 ms.
 */
package com.belvirix.flexcilnote.writingView.belradex.annotation

import android.view.View
import app.listeners.DelayedActionRunnable
import app.belradex.BallonPopupMenuHandler

class ItemHighlightAction(private val pageIndex: Int, private val annotationFragment: AnnotationSidemenuFragment, private val view: View) : Function1<Int, Unit> {
    override operator fun invoke(stroke: Int) {
        // A negative pageIndex does nothing, with no dismissal and no posted action.
        if (pageIndex >= 0) {
            val controller: BallonPopupMenuHandler? = annotationFragment.popupController
            if (controller != null) {
                controller.dismiss()
            }
            view.postDelayed(DelayedActionRunnable(pageIndex, 2, annotationFragment), 200L)
        }
    }
}
