package com.belvirix.flexcilnote.writingView

import action.ActionCallback
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import app.audio.PlaybackControls
import app.ui.callbacks.ActionListener
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.recording.RecordingToolbarSetLayout
import com.belvirix.flexcilnote.writingView.gesture.GestureConnectorView
import com.belvirix.flexcilnote.writingView.toolbar.floating.FloatingToolContainer
import com.belvirix.flexcilnote.writingView.toolbar.pentool.PenButtonListView
import com.belvirix.flexcilnote.writingView.toolbar.pentool.ToolButtonListView
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import com.belvirix.flexcilnote.writingView.writingContent.AudioPlayerUIContainer
import com.belvirix.flexcilnote.writingView.writingContent.GuideViewContainer
import com.belvirix.flexcilnote.writingView.writingContent.handwriting.lowlaterncy.LowLatencySurfaceView
import app.popup.container.LongPressHelper
import app.control.DrawingResources
import app.control.ViewMetrics
import app.document.core.TextCallback
import app.drawing3.StrokeRenderer
import app.editing.TextBoxEditorManager
import pdf.gesture.GestureListener
import app.input.DrawingGestureHandler
import app.input.ModeChangeListener
import input.ToolSelector
import pdf.PdfView
import app.popup.NoneSelectionMenuListener
import app.settings.ConfigManager
import app.ui.actions.FloatingToolCallbacks
import app.writing.listeners.ToolListener
import app.writing.listeners.WritingFragmentTask
import app.writing.listeners.WritingViewCallbacks

/**
 * Hosts the writing view and acts as the listener for gestures, tool selection, the PDF view and
 * toolbar events. The view fields are nullable because every access in this class is null-checked.
 */
class WritingFragment :
    Fragment(),
    DrawingGestureHandler,
    ToolSelector.ToolSelectionListener,
    GestureConnectorView.MovableHitTester,
    GestureConnectorView.ThreeFingerListener,
    GestureConnectorView.LongpressHitTester,
    GestureListener,
    TextBoxEditorManager.EditorCallbacks,
    ActionListener,
    ModeChangeListener,
    PdfView.PDFViewListener,
    StrokeRenderer,
    ToolListener {

    companion object

    @JvmField
    var bottomDividerView: View? = null

    @JvmField
    var recordingToolbar: RecordingToolbarSetLayout? = null

    @JvmField
    var audioPlayerContainer: AudioPlayerUIContainer? = null

    @JvmField
    var floatingToolContainer: FloatingToolContainer? = null

    @JvmField
    var guideContainer: GuideViewContainer? = null

    @JvmField
    var lowLatencySurface: LowLatencySurfaceView? = null

    @JvmField
    var pdfView: AnnotationPDFView? = null

    @JvmField
    var secondaryPdfView: AnnotationPDFView? = null

    @JvmField
    var contentView: View? = null

    @JvmField
    var bottomBar: LinearLayout? = null

    @JvmField
    var penButtonList: PenButtonListView? = null

    @JvmField
    var toolButtonList: ToolButtonListView? = null

    @JvmField
    var toolbarController: PlaybackControls? = null

    @JvmField
    var gestureState: LongPressHelper? = null

    @JvmField
    var dataSource: WritingViewCallbacks? = null

    @JvmField
    var active = false

    /**
     * Handles the selection menu for the PDF views and sends each action to whichever view
     * currently holds a selection.
     */
    inner class PdfSelectionActionListener : NoneSelectionMenuListener {
        override fun onSelectionMenuOpened() {
            // A null page index, for example when there is no secondary view, makes the default
            // title null as well.
            val pageIndex = this@WritingFragment.secondaryPdfView?.longPressedSelectionPageIndex
            val isInCompletedArea = this@WritingFragment.secondaryPdfView?.isInCompletedArea ?: false
            // The title is formatted only when a page index exists, using the shared outline title
            // format.
            val defaultTitle = pageIndex?.let { String.format(DrawingResources.outlineDefaultTitleFormat, it) }
            val context = this@WritingFragment.context
            // If the context is not a WritingViewActivity, the dialog is silently not shown.
            val activity = context as? WritingViewActivity
            activity?.showOutlineDialog(null, defaultTitle, pageIndex, isInCompletedArea, false, SelectionPageCallback(this@WritingFragment))
        }

        override fun onSelectionDialogRequested() {
            val context = this@WritingFragment.context
            // If the context is not a WritingViewActivity, the selection dialog is silently not
            // shown.
            val activity = context as? WritingViewActivity
            activity?.showSelectionDialog(SelectionDialogCallback(this@WritingFragment), null)
        }

        /**
         * Each action goes to the main PDF view when it has a selection and returns there, so the
         * popup note view is used only when the main view has no selection; with no selection in
         * either, nothing happens.
         */
        override fun performPdfAction1() {
            pdfView?.let { view ->
                if (view.hasSelection()) {
                    pdfView?.onLongPressTextBox()
                    return
                }
            }
            val popupNote = getPopupNotePdfView()
            if (popupNote != null && popupNote.hasSelection()) {
                getPopupNotePdfView()?.onLongPressTextBox()
            }
        }

        /**
         * Uses the same precedence as performPdfAction1: the main view first, then the popup note
         * view. The paste happens only where a selection exists.
         */
        override fun performPdfAction2() {
            pdfView?.let { view ->
                if (view.hasSelection()) {
                    pdfView?.pasteFromClipboard()
                    return
                }
            }
            val popupNote = getPopupNotePdfView()
            if (popupNote != null && popupNote.hasSelection()) {
                getPopupNotePdfView()?.pasteFromClipboard()
            }
        }

        /**
         * Uses the same precedence as performPdfAction1; zooming applies to the view that holds
         * the selection.
         */
        override fun performPdfAction3() {
            pdfView?.let { view ->
                if (view.hasSelection()) {
                    pdfView?.zoomAroundAnnotation()
                    return
                }
            }
            val popupNote = getPopupNotePdfView()
            if (popupNote != null && popupNote.hasSelection()) {
                getPopupNotePdfView()?.zoomAroundAnnotation()
            }
        }

        /**
         * Uses the same precedence as performPdfAction1; the popup is anchored to the given
         * button.
         */
        override fun performPdfButtonAction(button: ImageButton) {
            pdfView?.let { view ->
                if (view.hasSelection()) {
                    pdfView?.showAnnotationPopup(button)
                    return
                }
            }
            val popupNote = getPopupNotePdfView()
            if (popupNote != null && popupNote.hasSelection()) {
                getPopupNotePdfView()?.showAnnotationPopup(button)
            }
        }
    }

    /**
     * Redoes the split popup note layout whenever the annotation view reports an action.
     */
    inner class PdfViewListener : AnnotationPDFView.Listener {
        override fun onAction() {
            this@WritingFragment.layoutSplitPopupNote(false)
        }
    }

    /**
     * Both item callbacks refresh the toolbar layout, ignoring the item id.
     */
    inner class ItemChangeListener : TextCallback {
        override fun onFirst(id: String) {
            this@WritingFragment.refreshToolbarLayout(false)
        }

        override fun onSecond(id: String) {
            this@WritingFragment.refreshToolbarLayout(false)
        }
    }

    /**
     * Sends floating toolbar events to the fragment, including the drag-to-dock preview and the
     * docking decision.
     */
    inner class ToolbarActionListener : FloatingToolCallbacks {
        override fun requestAction(resultListener: ActionCallback) {
            this@WritingFragment.runWhenReady(resultListener)
        }

        override fun attachToolView(view: View?) {
            this@WritingFragment.activateShapeMode(view, false)
        }

        override fun hideToolbar() {
            this@WritingFragment.updateToolMode()
        }

        override fun setOverlayLayout(layout: RelativeLayout?) {
            this@WritingFragment.handleViewAction(layout)
        }

        override fun expandToolbar() {
            // With pen input disabled the whole floating toolbar is laid out again, and the
            // container resize below is skipped.
            if (!ConfigManager.isPenInputEnabled) {
                this@WritingFragment.layoutFloatingToolbar(false)
                return
            }
            val container = floatingToolContainer
            if (container != null) {
                container.updateLayoutSize(false)
            }
        }

        // Previews docking: dims the floating toolbar and shows the bottom bar while it is dragged past the attach offset.
        override fun setScale(offset: Float) {
            val container = this@WritingFragment.floatingToolContainer
            // Without a container the attach offset is 0.0, so the preview shows only for a
            // negative offset.
            val attachOffset = container?.floatingToolbarAttachOffset ?: 0.0f
            if (ViewMetrics.isLargeScreen && !ViewMetrics.isCompactLayout && attachOffset > offset) {
                // Shows the bottom bar at 0.3 alpha and dims the toolbar to 0.5, giving a faint
                // preview of the docked position.
                this@WritingFragment.bottomBar?.let { it.visibility = View.VISIBLE }
                this@WritingFragment.bottomBar?.let { it.alpha = 0.3f }
                this@WritingFragment.floatingToolContainer?.let { it.alpha = 0.5f }
            } else {
                // Outside the preview range both views return to their normal state: the bottom
                // bar is gone and the toolbar is fully opaque and visible.
                this@WritingFragment.bottomBar?.let { it.visibility = View.GONE }
                this@WritingFragment.floatingToolContainer?.let { it.alpha = 1.0f }
                this@WritingFragment.floatingToolContainer?.let { it.visibility = View.VISIBLE }
            }
        }

        override fun collapseToolbar() {
            if (ConfigManager.isGestureMode) {
                if (!ConfigManager.isGestureMode) {
                    this@WritingFragment.toggleGestureMode()
                } else {
                    this@WritingFragment.updateToolMode()
                }
            } else {
                this@WritingFragment.updateToolMode()
            }
        }

        // Returns true when the floating toolbar was docked into the bottom bar.
        override fun isBeyondThreshold(threshold: Float): Boolean {
            val container = this@WritingFragment.floatingToolContainer
            val offset = container?.floatingToolbarAttachOffset ?: 0.0f
            // Docking applies only on a large screen in a non-compact layout, and only when the
            // attach offset has passed the threshold. Every other case falls through and keeps the
            // floating toolbar.
            if (ViewMetrics.isLargeScreen && !ViewMetrics.isCompactLayout && offset > threshold) {
                this@WritingFragment.penButtonList?.itemListAdapter?.updateSelectionOffsets(false)
                this@WritingFragment.bottomBar?.let { it.alpha = 1.0f }
                this@WritingFragment.floatingToolContainer?.let { it.visibility = View.GONE }
                this@WritingFragment.floatingToolContainer?.let { it.alpha = 1.0f }
                // Stores the docked state in the tool settings, so the toolbar stays hidden and
                // does not just disappear for this drag.
                ConfigManager.toolSettings.setFloatingToolbarVisible(false)
                // The pen and tool lists are refreshed after docking so the bottom bar shows the
                // current selection state.
                this@WritingFragment.penButtonList?.invalidateAdapter()
                this@WritingFragment.toolButtonList?.resetItemState()
                return true
            }
            this@WritingFragment.bottomBar?.let { it.visibility = View.GONE }
            this@WritingFragment.floatingToolContainer?.let { it.alpha = 1.0f }
            // The arrow animation and the deferred task run only when the container is not
            // visible. A missing container also counts as not visible, and then nothing is posted
            // because both calls are null-safe.
            if (this@WritingFragment.floatingToolContainer?.let { it.visibility == View.VISIBLE } != true) {
                this@WritingFragment.floatingToolContainer?.animateArrows(true)
                // Posting runs the task after the current message queue work, not inside this drag
                // callback.
                this@WritingFragment.floatingToolContainer?.post(WritingFragmentTask(this@WritingFragment, 3))
            }
            return false
        }

        override fun dismissPanel() {
            this@WritingFragment.handleDismissAction()
        }

        override fun showView(view: View?) {
            this@WritingFragment.showMenuAt(view)
        }

        override fun hideView(view: View?) {
            this@WritingFragment.refreshToolbarRect(view, false)
        }

        override fun highlightView(view: View?) {
            this@WritingFragment.refreshLaserToolRect(view, false)
        }

        override fun resetView(view: View?) {
            this@WritingFragment.enableStickerMode(view)
        }

        override fun onPanelOpened() {
            this@WritingFragment.handleBackAction()
        }

        /**
         * If the container or its add-pen button rect is missing, the writing rect is left
         * unchanged.
         */
        override fun refreshTools() {
            val rect = this@WritingFragment.floatingToolContainer?.addPenButtonGlobalRect
            if (rect != null) {
                this@WritingFragment.updateWritingRect(rect)
            }
        }

        override fun removeView(view: View?) {
            this@WritingFragment.applyViewVisibility(view, false)
        }

        override fun updateLayout() {
            // Gesture mode is switched on here only outside the compact layout; in the compact
            // layout this call does nothing.
            if (!ViewMetrics.isCompactLayout) {
                this@WritingFragment.setGestureMode(true)
            }
        }
    }
}
