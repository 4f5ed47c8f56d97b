/*
 * Handles toolbar clicks chosen by the constructor's mode. Mode 0 reads PenManager's current tool
 * mode and calls the fragment action for that tool. Each branch acts only when the matching
 * PenManager mode check also returns true. Modes 1 and 2 forward home and menu clicks to a
 * WritingViewActivity host. Mode 3 refreshes or toggles the tool mode from the gesture setting,
 * and any other mode undoes the last change on the current page. Each branch calls at most one
 * handler and then returns.
 */
package app.writing.listeners

import android.view.View
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.writingView.WritingFragment
import app.drawing.model.ToolMode
import app.settings.ConfigManager
import writing.pen.PenManager

class WritingToolClickListener2(private val fragment: WritingFragment, private val mode: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (this.mode) {
            0 -> {
                val fragment = this.fragment
                val value = PenManager.toolMode.value
                // Each tool value is paired with its own PenManager mode check. If the value
                // matches but the check is false, the click does nothing. Most tools pass the
                // action button as the anchor.
                if (value == ToolMode.toolMode_eraser.value) {
                    if (PenManager.isEraserMode()) {
                        fragment.refreshToolbarRect(fragment.actionButton, false)
                        return
                    }
                    return
                } else if (value == ToolMode.toolMode_shape.value) {
                    if (PenManager.isShapeMode()) {
                        fragment.activateShapeMode(fragment.actionButton, false)
                        return
                    }
                    return
                } else if (value == ToolMode.toolMode_addTextbox.value) {
                    if (PenManager.isTextBoxMode()) {
                        fragment.handleDismissAction()
                        return
                    }
                    return
                } else if (value == ToolMode.toolMode_addImage.value) {
                    if (PenManager.isAddImageMode()) {
                        fragment.showMenuAt(fragment.actionButton)
                        return
                    }
                    return
                } else if (value == ToolMode.toolMode_laso.value) {
                    if (PenManager.isLasoMode()) {
                        fragment.applyViewVisibility(fragment.actionButton, false)
                        return
                    }
                    return
                } else if (value == ToolMode.toolMode_laser.value) {
                    if (PenManager.isLaserMode()) {
                        fragment.refreshLaserToolRect(fragment.actionButton, false)
                        return
                    }
                    return
                } else if (value == ToolMode.toolMode_sticker.value) {
                    if (PenManager.isStickerMode()) {
                        fragment.enableStickerMode(fragment.actionButton)
                        return
                    }
                    return
                } else if (value == ToolMode.toolMode_addStickynote.value && PenManager.isStickyNoteMode()) {
                    fragment.handleBackAction()
                    return
                } else {
                    return
                }
            }
            1 -> {
                val fragment2 = this.fragment
                // If the host activity is null or is not a WritingViewActivity, the home click is
                // ignored.
                val activity = fragment2.activity
                val writingViewActivity = if (activity is WritingViewActivity) activity else null
                if (writingViewActivity != null) {
                    writingViewActivity.onToolbarHomeClick()
                    return
                }
                return
            }
            2 -> {
                val fragment3 = this.fragment
                // requireActivity throws when the fragment has no activity, unlike the home
                // branch's nullable lookup.
                val activity2 = fragment3.requireActivity()
                val writingViewActivity2 = if (activity2 is WritingViewActivity) activity2 else null
                if (writingViewActivity2 != null) {
                    writingViewActivity2.onToolbarMenuClick()
                    return
                }
                return
            }
            3 -> {
                val fragment4 = this.fragment
                // The gesture setting is read twice. toggleGestureMode runs only if the first read
                // reports gesture mode and the second does not. In every other case updateToolMode
                // runs.
                if (ConfigManager.isGestureMode()) {
                    if (!ConfigManager.isGestureMode()) {
                        fragment4.toggleGestureMode()
                        return
                    } else {
                        fragment4.updateToolMode()
                        return
                    }
                } else {
                    fragment4.updateToolMode()
                    return
                }
            }
            else -> {
                val fragment5 = this.fragment
                val pdfView = fragment5.pdfView
                if (pdfView != null) {
                    // The page index is read with false from the main PDF view, and undo is
                    // applied to that page. With no PDF view, the click does nothing.
                    val currentPageIndex = pdfView.getCurrentPageIndex(false)
                    val pdfView2 = fragment5.pdfView
                    if (pdfView2 != null) {
                        pdfView2.undo(currentPageIndex)
                        return
                    }
                    return
                }
                return
            }
        }
    }
}
