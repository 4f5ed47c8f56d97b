/*
 * Serves as one click listener for many unrelated screens. type picks the action, and target is
 * cast to the class that action expects, so a mismatched pair throws ClassCastException at click
 * time rather than at construction. Types 0 to 9 and 12 have branches; 10, 11 and any other value
 * do nothing. Most actions forward to an optional listener or setter on the target, so a null
 * listener makes the click a no-op.
 */
package app.template

import android.graphics.Rect
import android.view.View

import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.template.TemplateCreateCustomLayout
import com.belvirix.flexcilnote.ui.videohelp.HelpVideoLayout
import com.belvirix.flexcilnote.writingView.leftpannel.LeftPannelContainerLayout
import com.belvirix.flexcilnote.writingView.belradex.SideContainerLayout
import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationAdapter
import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationSidemenuFragment
import com.belvirix.flexcilnote.writingView.belradex.bookmark.SideBookmarkFragment
import com.belvirix.flexcilnote.writingView.belradex.outline.SideOutlineFragment
import com.belvirix.flexcilnote.writingView.belradex.search.SearchContainerLayout
import com.belvirix.flexcilnote.writingView.toolbar.floating.FloatingToolContainer
import com.belvirix.flexcilnote.writingView.writingContent.handwriting.smoothpen.SmoothPenCorrectionConfigLayout
import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupNoneSelectionMenuContainerLayout
import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupShapeColorEditMenuLayout

import app.settings.ConfigManager
import app.writing.bookmark.NonEmptyNameValidator
import app.filemanager.option.AnnotationTool
import app.filemanager.option.SideContentType

class ViewClickDispatcher(val type: Int, val target: Any) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (type) {
            // TemplateCreateCustomLayout
            0 -> {
                var target = target as TemplateCreateCustomLayout
                // Empties the name field; nothing happens if the field is null.
                target.nameEditText?.setText("")
            }

            // HelpVideoLayout: "open in browser" shows the support site
            1 -> {
                app.help.SupportLinks.openSupportSite((target as HelpVideoLayout).context)
            }

            // LeftPannelContainerLayout
            2 -> {
                // no action besides the type check
                target as LeftPannelContainerLayout
            }

            // SideContainerLayout
            3 -> {
                var target = target as SideContainerLayout
                // Switches the side panel to its bookmark content no matter which content is
                // showing.
                target.setContentType(SideContentType.BOOKMARK)
            }

            // AnnotationAdapter
            4 -> {
                var target = target as AnnotationAdapter
                // The clicked view is forced non-null, so a click delivered with a null view
                // throws here, even when no listener is set.
                target.listener?.onItemViewClicked(v!!)
            }

            // AnnotationSidemenuFragment
            5 -> {
                var target = target as AnnotationSidemenuFragment

                // The filter is read from the global tool settings, not from the fragment. When
                // LINK is already selected, the tap neither reapplies the filter nor scrolls
                // again.
                var curTool = ConfigManager.toolSettings.getSelectedFilterType()
                if (curTool != AnnotationTool.LINK) {
                    target.setFilterType(AnnotationTool.LINK)
                    target.scrollToCurrentAnnotation()
                }
            }

            // SideBookmarkFragment
            6 -> {
                var target = target as SideBookmarkFragment
                var vedContext = target.requireContext()
                // Opens the bookmark dialog only when the fragment's context is a
                // WritingViewActivity; in any other host the tap is ignored.
                if (vedContext is WritingViewActivity) {
                    vedContext.addBookmarkCreateDialog(NonEmptyNameValidator(), null)
                }
            }

            // SideOutlineFragment
            7 -> {
                var target = target as SideOutlineFragment
                target.openOutlineEditor()
            }

            // SearchContainerLayout
            8 -> {
                var target = target as SearchContainerLayout
                // Closing is left entirely to the action listener; without one the tap has no
                // effect.
                target.actionListener?.onClose()
            }

            // FloatingToolContainer
            9 -> {
                var target = target as FloatingToolContainer
                // Hands the container's own more-tool layout to the toolbar listener to show as an
                // overlay.
                target.floatingToolbarListener?.setOverlayLayout(target.moreToolLayout)
            }

            // PopupShapeColorEditMenuLayout
            12 -> {
                var target = target as PopupShapeColorEditMenuLayout

                // The rect starts empty. If penColorMoreBtn is null, the listener still gets
                // called, with that empty rect.
                var newVisibleRect = Rect()
                target.penColorMoreBtn?.getGlobalVisibleRect(newVisibleRect)

                target.actionListener?.onRectChanged(newVisibleRect)
            }

        }
    }
}
