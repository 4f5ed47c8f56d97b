package app.writing.listeners

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.Toast
import app.control.ViewMetrics
import app.settings.ConfigManager
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.writingView.WritingFragment
import writing.pen.PenManager
import writing.pen.ToolState

class WritingTaskRunnable(private val fragment: WritingFragment, private val mode: Int) : Runnable {
    override fun run() {
        when (this.mode) {
            0 -> {
                val fragment = this.fragment
                // While all annotations are hidden, the toggle is replaced by leaving fullscreen,
                // and no tool changes.
                if (ConfigManager.isHideAllAnnotations()) {
                    fragment.setWritingViewFullscreen(false)
                    return
                }
                // A non-pen tool is switched back to the pen at the active index before the mode
                // flips, so leaving gesture mode lands on a pen.
                if (PenManager.isLasoMode() || PenManager.isInsertMode() || PenManager.isEraserMode() || PenManager.isLaserMode() || PenManager.isShapeMode()) {
                    val activeIndex = ToolState.getActiveIndex()
                    PenManager.selectPen(activeIndex, true)
                }
                if (ConfigManager.isGestureMode()) {
                    fragment.togglePenMode()
                    return
                } else {
                    fragment.toggleGestureMode()
                    return
                }
            }
            1 -> {
                val fragment2 = fragment
                Toast.makeText(
                    fragment2.context,
                    R.string.nopermission_cannotopen_copyright_document,
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            2 -> {
                val fragment3 = fragment
                val pdfView = fragment3.pdfView
                if (pdfView != null) {
                    pdfView.setIsLayoutAnimating(false)
                }
                val pdfView2 = fragment3.pdfView
                if (pdfView2 != null) {
                    pdfView2.invalidateContent("layoutAnimation")
                }
                val pdfView3 = fragment3.pdfView
                if (pdfView3 != null) {
                    // This matches WritingLayoutRunnable mode 3 with an added page refresh after
                    // the invalidate.
                    pdfView3.refreshPages()
                }
                return
            }
            3 -> {
                fragment.refreshToolbarLayout(false)
                return
            }
            4 -> {
                val fragment5 = fragment
                // Screen metrics and the toolbar are refreshed only when the fragment is attached,
                // has a context, and requireContext succeeds. An exception is swallowed, and the
                // task quietly does nothing.
                if (fragment5.isAttached) {
                    var context: Context? = null
                    if (fragment5.context != null) {
                        try {
                            context = fragment5.requireContext()
                        } catch (_: Exception) {
                        }
                        if (context != null) {
                            ViewMetrics.updateScreenMetrics(context)
                            fragment5.refreshToolbarLayout(false)
                            return
                        }
                        return
                    }
                    return
                }
                // This is reached only when the fragment is not attached.
                Log.w("context detached", "onToolbarSizeChanged")
                return
            }
            else -> {
                // The gripper line is shown after the split layout, and only if the gripper handle
                // and its line both exist.
                fragment.layoutSplitPopupNote(true)
                val popupNoteGripperHandle = fragment.gripperHandle
                val gripperLine: View? =
                    if (popupNoteGripperHandle != null) popupNoteGripperHandle.getGripperLine() else null
                if (gripperLine != null) {
                    gripperLine.visibility = View.VISIBLE
                }
            }
        }
    }
}
