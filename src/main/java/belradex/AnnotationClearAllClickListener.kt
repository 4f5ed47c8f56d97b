/*
 * Handles clicks from the annotation side menu, with mode picking the action. Mode 0 switches the
 * menu's filter to annotations and scrolls to the current one. Any other mode shows a clear-all
 * dialog through the hosting WritingViewActivity, choosing its text and callback by
 * ConfigManager.getToolType(). Each callback is built with that activity.
 */
package belradex

import android.view.View
import app.share.ClearAllAnnotationsListener
import app.share.ClearAnnotationsCallback
import app.share.ClearMaskingCallback
import app.share.ClearAllObjectsListener
import app.settings.ConfigManager
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationSidemenuFragment
import app.control.DrawingResources
import app.filemanager.option.AnnotationTool

class AnnotationClearAllClickListener(
    private val owner: AnnotationSidemenuFragment,
    private val mode: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                // This is skipped when the filter is already ANNOTATION, so a repeated tap neither
                // resets the filter nor scrolls the list again.
                if (ConfigManager.toolSettings.getFilterType() != AnnotationTool.ANNOTATION) {
                    owner.setFilterType(AnnotationTool.ANNOTATION)
                    owner.scrollToCurrentAnnotation()
                }
            }
            else -> {
                // The as? cast gives null when the fragment's context is not a
                // WritingViewActivity, and then every branch below shows nothing.
                val activity = owner.context as? WritingViewActivity
                // getToolType() is read again in each condition. LINK, ANNOTATION and MASKING each
                // get their own dialog text and callback, and any other tool type falls to the
                // general clear-all confirmation.
                when {
                    ConfigManager.getToolType() == AnnotationTool.LINK -> {
                        activity?.showConfirmDialog(
                            R.string.side_annotation_delete_link_all,
                            R.string.clear_all_reference_link_caustion_msg,
                            ClearAnnotationsCallback(activity)
                        )
                    }
                    ConfigManager.getToolType() == AnnotationTool.ANNOTATION -> {
                        // Unlike the link case, annotations and maskings use the action dialog,
                        // which takes a delete label and the currently selected drawing color.
                        activity?.showActionDialog(
                            R.string.side_annotation_delete_annotation_all,
                            R.string.clear_all_annotation_caustion_msg,
                            null,
                            R.string.delete,
                            DrawingResources.selectedColorArgb,
                            null,
                            ClearAllAnnotationsListener(activity)
                        )
                    }
                    ConfigManager.getToolType() == AnnotationTool.MASKING -> {
                        activity?.showActionDialog(
                            R.string.side_annotation_delete_masking_all,
                            R.string.clear_all_maskings_caustion_msg,
                            null,
                            R.string.delete,
                            DrawingResources.selectedColorArgb,
                            null,
                            ClearMaskingCallback(activity)
                        )
                    }
                    else -> {
                        activity?.showConfirmDialog(
                            R.string.clear_all_annotations_caustion_title,
                            R.string.clear_all_annotations_caustion_msg,
                            ClearAllObjectsListener(activity)
                        )
                    }
                }
            }
        }
    }
}
