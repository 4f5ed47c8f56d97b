/*
 * Runs one small UI step chosen by an integer action code, casting the target to the view or
 * fragment that code expects. The constructor only stores the code and the target, and all the
 * work happens in run, so the object can be queued and run later. A target of the wrong type for
 * its code makes the cast throw; only code 11 accepts null. Code 1, negative codes and codes above
 * 14 match no branch and do nothing.
 */
package app.ui.callbacks

import android.animation.ValueAnimator
import android.content.Context
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import android.widget.Toast
import app.filemanager.option.AnnotationTool
import app.writing.listeners.ViewActionRunnable
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.viewsettings.PentoolbarManagementLayout
import com.belvirix.flexcilnote.ui.modalpopup.password.DocumentPasswordLayout
import com.belvirix.flexcilnote.ui.modalpopup.sticker.StrickerPopupLayout
import com.belvirix.flexcilnote.ui.publicdata.CoverDataController
import com.belvirix.flexcilnote.ui.slideup.NoteEditLayout
import com.belvirix.flexcilnote.ui.slideup.SettingLayout
import com.belvirix.flexcilnote.ui.slideup.SettingSconnAccountDetailLayout
import com.belvirix.flexcilnote.ui.slideup.SettingSyncCloudLayout
import com.belvirix.flexcilnote.ui.slideup.SlideUpContainerLayout
import com.belvirix.flexcilnote.ui.webview.BelvirixWebView
import com.belvirix.flexcilnote.writingView.ScaleLockLayout
import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationSidemenuFragment
import com.belvirix.flexcilnote.writingView.belradex.search.SearchContainerLayout
import writing.pen.PenDrawingView

class UiTaskRunnable(
    val action: Int,
    val target: Any?
) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
                val layout = target as PentoolbarManagementLayout
                layout.isLayoutReady = true
            }
            2 -> {
                val layout = target as DocumentPasswordLayout
                // The as? cast yields null when the service is absent or of another type, and then
                // no keyboard is requested instead of throwing; flag 0 passes neither
                // SHOW_IMPLICIT nor SHOW_FORCED.
                val imm = layout.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.showSoftInput(layout.passwordEdit, 0)
            }
            3 -> {
                val layout = target as StrickerPopupLayout
                val imm = layout.getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.showSoftInput(layout.inputEdit, 0)
            }
            4 -> {
                val layout = target as NoteEditLayout
                // Code 4 looks for the cover item whose thumbnail resource equals the selected
                // cover's and scrolls the cover list to it.
                val sectionCount = CoverDataController.getSectionsCount()
                // The loops cover every section and every item of each section.
                for (i in 0 until sectionCount) {
                    // A null item list ends the search for this section and every later one.
                    val itemsInSection = CoverDataController.getItems(i) ?: break
                    for (j in 0 until itemsInSection.size) {
                        // A null item ends the whole run at once.
                        val item = CoverDataController.getItem(i, j) ?: return
                        val thumbnailRes = item.getThumbnailRes()
                        val selectedCover = layout.selectedCover
                        // With no selected cover the right side is null, so a non-null thumbnail
                        // never matches and the loops run to the end.
                        if (thumbnailRes == selectedCover?.thumbnailRes) {
                            // The scroll target is the section index i, not the item index j: a
                            // match at section 2, item 5 scrolls to position 2, and the return
                            // stops at the first match.
                            layout.coverListView?.smoothScrollToPosition(i)
                            return
                        }
                    }
                }
            }
            5 -> {
                val layout = target as SettingLayout
                layout.dimmedBackground?.visibility = View.GONE
            }
            6 -> {
                val layout = target as SettingSconnAccountDetailLayout
                Toast.makeText(layout.context, R.string.msg_check_internet, Toast.LENGTH_SHORT).show()
            }
            7 -> {
                val layout = target as SettingSyncCloudLayout
                layout.updateSyncedTime()
            }
            8 -> {
                val layout = target as SlideUpContainerLayout
                layout.slideUpStatusListener?.onSlideEnd()
            }
            9 -> {
                val webView = target as BelvirixWebView
                Toast.makeText(webView.context, R.string.dmc_error_update_token_failed, Toast.LENGTH_SHORT).show()
            }
            10 -> {
                val layout = target as ScaleLockLayout
                layout.visibility = View.GONE
            }
            11 -> {
                // Code 11 does nothing when the target is null.
                val toast = target as RelativeLayout?
                if (toast != null) {
                    // Fades the view to transparent over 200 ms and runs a ViewActionRunnable with
                    // code 0 on it when the fade ends; ActivityUtils.withAccelerateInterpolator is
                    // applied to the animator before start.
                    toast.animate()?.alpha(0.0f)?.setDuration(200L)?.withEndAction(ViewActionRunnable(0, toast))
                        ?.let { androidx.activity.ActivityUtils.withAccelerateInterpolator(it) }?.start()
                }
            }
            12 -> {
                val fragment = target as AnnotationSidemenuFragment
                val adapter = fragment.adapter
                // The filter goes back to ALL only when the list is empty; a null adapter leaves
                // it as it is.
                if (adapter != null && adapter.getItemCount() == 0) {
                    fragment.setFilterType(AnnotationTool.ALL)
                }
            }
            13 -> {
                val layout = target as SearchContainerLayout
                // The adapter is told its data changed before the results are refreshed; with no
                // adapter only the refresh runs.
                layout.adapter?.notifyDataSetChanged()
                layout.refreshResults()
            }
            14 -> {
                val penView = target as PenDrawingView
                val context = penView.context
                // A stroke drawn in presentation mode: the external display shows the page again.
                if (context is WritingViewActivity) {
                    context.updatePresentation()
                }
            }
        }
    }
}
