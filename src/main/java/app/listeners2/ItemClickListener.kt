/*
 * Routes a click by the which flag: 0 opens a document from the recent list, and any other value
 * treats the click as a tap on an outline row. The three arguments are cast to the types each mode
 * expects, so passing them in another order throws ClassCastException on click. Each mode reaches
 * its activity only by checking the context's type, and does nothing when that check fails.
 */
package app.listeners2

import android.view.View
import android.widget.Toast
import androidx.fragment.app.ViewPostRunnable
import app.document.core.DocumentManager
import app.fileitem.FileItem
import app.writing.listeners.PageAnnotationManager
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.filemanager.sidemenu.SidemenuRecentListLayout
import com.belvirix.flexcilnote.writingView.belradex.outline.OutlineAdapter

class ItemClickListener(@JvmField val which: Int, @JvmField val arg1: Any,
                        @JvmField val arg2: Any, @JvmField val arg3: Any): View.OnClickListener {

    override fun onClick(view: View?) {
        if (which == 0) {
            val key = arg1 as String
            val layout: SidemenuRecentListLayout = arg2 as SidemenuRecentListLayout
            val fileItem: FileItem = arg3 as FileItem
            // takeIf keeps the pair only when its first value is false, meaning the key failed the
            // check. The toast then shows the second value's text, or the generic error string if
            // that value is null. Because show() returns Unit rather than null, the run branch
            // runs only for a valid key.
            DocumentManager.checkFileItemValid(key).takeIf { !it.first }?.let { pair ->
                val msg = pair.second?.let {
                    Toast.makeText(layout.context, it.toString(), Toast.LENGTH_SHORT)
                } ?: Toast.makeText(layout.context, R.string.error_cant_open_file_key, Toast.LENGTH_SHORT)
                msg.show()
            } ?: run {
                val context = layout.context
                val activity = if (context is MainActivity) {
                    context
                } else null
                // Once the document opens, the callback reloads the recent list so it reflects the
                // change.
                activity?.openDocument(key, null) { layout.reloadRecents() }
            }
        }
        else {
            val adapter: OutlineAdapter = arg1 as OutlineAdapter
            val holder: OutlineAdapter.OutlineItemViewHolder = arg2 as OutlineAdapter.OutlineItemViewHolder
            val draggingGrabView: View = arg3 as View

            adapter.highlightSelected(holder.absoluteAdapterPosition)
            // Posts the runnable on the grab view's message queue to run 30 ms after the highlight
            // call.
            draggingGrabView.postDelayed(ViewPostRunnable(adapter, 25, holder), 30)

            val pageTitle = holder.itemTitle
            // A registered listener takes priority: the title goes to it and this code makes no
            // page jump itself. With no listener and a null title, nothing more happens.
            val listener: OutlineAdapter.OnOutlineItemListener? = adapter.listener3
            if (listener != null) {
                listener.onItemSelected(pageTitle)
            }
            else if (pageTitle != null) {
                val context = adapter.context
                val activity: WritingViewActivity? = if (context is WritingViewActivity) {
                    context
                } else null
                val manager: PageAnnotationManager? = if (activity != null) {
                    activity.audioRecordingState
                } else null
                // The page index comes from the manager held in audioRecordingState. A missing
                // manager or an unknown title gives null, which skips the jump.
                val fragmentPage = manager?.getPageIndex(pageTitle)
                if (fragmentPage != null) {
                    val targetActivity = if (context is WritingViewActivity) {
                        context
                    } else null
                    targetActivity?.setFragmentPage(fragmentPage, true, false)
                }
            }
        }
    }

}
