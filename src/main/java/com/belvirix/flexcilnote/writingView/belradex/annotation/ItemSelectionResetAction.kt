/*
 * Resets an annotation row's selection: restores the selector background and clears the selected
 * flag on the shared AnnotationSelectionState, so later checks see the row as unselected.
 */
package com.belvirix.flexcilnote.writingView.belradex.annotation

import android.view.View
import com.belvirix.flexcilnote.edu.R

class ItemSelectionResetAction(private val view: View, private val selectionState: AnnotationSidemenuFragment.AnnotationSelectionState) : Function0<Unit> {
    override operator fun invoke() {
        view.setBackgroundResource(R.drawable.ic_sidemenu_annotation_bg_selector)
        selectionState.selected = false
    }
}
