package com.belvirix.flexcilnote.writingView

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import bf.PageLayoutMode
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.recording.RecordingToolbarSetLayout
import com.belvirix.flexcilnote.writingView.gesture.GestureConnectorView
import com.belvirix.flexcilnote.writingView.toolbar.WritingToolbarLayout
import com.belvirix.flexcilnote.writingView.toolbar.doctabbar.DocTabListViewLayout
import com.belvirix.flexcilnote.writingView.toolbar.floating.FloatingToolContainer
import com.belvirix.flexcilnote.writingView.toolbar.pentool.PenButtonListView
import com.belvirix.flexcilnote.writingView.toolbar.pentool.ToolButtonListView
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import com.belvirix.flexcilnote.writingView.writingContent.AudioPlayerUIContainer
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteContainerLayout
import com.belvirix.flexcilnote.writingView.writingContent.scroll.PDFPageHistoryLayoutHandle
import app.control.DrawingResources
import app.control.ViewMetrics
import app.writing.listeners.ToolListener
import app.writing.listeners.WritingViewCallbacks
import app.input.DrawingGestureHandler
import app.input.ModeChangeListener
import app.input.ToolSelector
import he.ScrollController
import app.document.core.DocumentListListener
import app.document.core.RecentDocuments
import app.ui.callbacks.ActionListener
import je.PdfView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.drawing3.StrokeRenderer
import pdf.gesture.GestureListener
import app.editing.TextBoxEditorManager
import u8.ViewMode
import app.settings.ConfigManager

class WritingFragment : Fragment(),
    DrawingGestureHandler,
    ToolSelector.ToolSelectionListener,
    GestureConnectorView.MoveGestureDataSource,
    GestureConnectorView.ThreeFingerGestureDataSource,
    GestureConnectorView.LongpressGestureDataSource,
    GestureListener,
    TextBoxEditorManager.EditorCallbacks,
    ActionListener,
    ModeChangeListener,
    PdfView.PDFViewListener,
    StrokeRenderer,
    ToolListener {

    @JvmField
    var dataSource: WritingViewCallbacks? = null

    inner class ItemChangeListener : DocumentListListener {
        override fun onItemAdded(id: String) {
            refreshToolbarLayout(false)
        }

        override fun onItemRemoved(id: String) {
            refreshToolbarLayout(false)
        }
    }

    inner class AnnotationViewListener : AnnotationPDFView.LayoutChangeListener {
        override fun onLayoutChanged() {
            layoutSplitPopupNote(false)
        }
    }

    @JvmField
    var contentView: View? = null
    @JvmField
    var toolbarLayout: WritingToolbarLayout? = null
    @JvmField
    var bottomBar: LinearLayout? = null

    @JvmField
    var penButtonList: PenButtonListView? = null
    @JvmField
    var toolButtonList: ToolButtonListView? = null
    @JvmField
    var closeButton: ImageButton? = null
    @JvmField
    var sideMenuButton: ImageButton? = null

    @JvmField
    var floatingButton: ImageButton? = null
    @JvmField
    var floatingToolContainer: FloatingToolContainer? = null

    @JvmField
    var docTabList: DocTabListViewLayout? = null

    @JvmField
    var pageHistoryHandle: PDFPageHistoryLayoutHandle? = null

    @JvmField
    var scrollHandle: ScrollController? = null

    @JvmField
    var popupNoteContainer: PopupNoteContainerLayout? = null

    @JvmField
    var recordingToolbar: RecordingToolbarSetLayout? = null

    @JvmField
    var audioPlayerContainer: AudioPlayerUIContainer? = null

    /**
     * Refreshes the toolbar layout for the current view mode and page layout, and adjusts the
     * popup note, audio player and recording toolbar to match.
     */
    fun refreshToolbarLayout(isForceRefresh: Boolean) {
        // Skipped while the fragment is detached, since the resource lookups further down need a
        // context.
        if (context == null) return
        val laserMode = ConfigManager.getLaserMode()

        val tabAdapter = docTabList
        // The tab bar is shown only in FULL mode with more than one open document; otherwise the
        // simple more-documents button depends on the recent-documents count.
        if ((tabAdapter != null && tabAdapter.getItemCount() > 1) && (laserMode == ViewMode.FULL)) {
            view?.findViewById<View>(R.id.id_tabbar_layout)?.visibility = View.VISIBLE
            (view?.findViewById<View?>(R.id.id_moredoc_btn) as? Button)?.let {
                val cnt = docTabList!!.getItemCount()
                it.text = String.format("%d", cnt)
            }

            // The viewer setting chooses between the tab bar and the simple more-documents button,
            // and exactly one of them is left visible.
            if (!ConfigManager.viewerSettings.useSimplyMoreDocButton()) {
                view?.findViewById<View?>(R.id.id_simply_moredoc_btn)?.visibility = View.GONE
                view?.findViewById<View?>(R.id.id_tabbar_layout)?.visibility = View.VISIBLE
            } else {
                view?.findViewById<View?>(R.id.id_simply_moredoc_btn)?.visibility = View.VISIBLE
                view?.findViewById<View?>(R.id.id_tabbar_layout)?.visibility = View.GONE
            }
        } else {
            if (RecentDocuments.getCount() > 1) {
                view?.findViewById<View?>(R.id.id_simply_moredoc_btn)?.visibility = View.VISIBLE
            } else {
                view?.findViewById<View?>(R.id.id_simply_moredoc_btn)?.visibility = View.GONE
            }
            view?.findViewById<View?>(R.id.id_tabbar_layout)?.visibility = View.GONE
        }

        val backButton = view?.findViewById<ImageButton?>(R.id.id_toolbar_btnback)
        sideMenuButton = view?.findViewById(R.id.id_toolbar_btnsidemenu)
        sideMenuButton?.isSelected = dataSource?.isEditable() ?: false
        val simplyMoreDocBtn = view?.findViewById<View?>(R.id.id_simply_moredoc_btn)

        val fullPenTools = view?.findViewById<View?>(R.id.id_full_pentools)
        penButtonList?.invalidateAdapter()
        toolButtonList?.resetItemState()

        val left = view?.findViewById<View?>(R.id.id_toolbar_leftfull)
        val right = view?.findViewById<View?>(R.id.id_toolbar_rightfull)
        val leftUndo = view?.findViewById<View?>(R.id.id_toolbar_undo_container_left)
        val rightUndo = view?.findViewById<View?>(R.id.id_toolbar_undo_container_right)
        floatingButton?.visibility = View.VISIBLE

        var showLeftPanel = false
        var showRightPanel = false

        // This block sets the look for each view mode. Undo containers copy the side toolbar
        // visibility here, and the panel flags later override it.
        when (laserMode) {
            ViewMode.FULL -> {
                closeButton?.setImageResource(R.drawable.ic_toolbar_simply_1)
                closeButton?.setBackgroundResource(R.color.colorTransparent)
                val margin = DrawingResources.writingToolbarCenterButtonMarginVert
                closeButton?.setPadding(0, margin, 0, margin)

                toolbarLayout?.setBackgroundResource(R.drawable.toolbar_area_bg)
                bottomBar?.setBackgroundResource(R.color.colorTransparent)
                val bottomParams = bottomBar?.layoutParams as? LinearLayout.LayoutParams
                bottomParams?.setMargins(0, 0, 0, 0)

                backButton?.setBackgroundResource(R.color.colorTransparent)
                sideMenuButton?.setBackgroundResource(R.color.colorTransparent)
                simplyMoreDocBtn?.setBackgroundResource(R.color.colorTransparent)
                fullPenTools?.visibility = View.VISIBLE

                left?.visibility = View.VISIBLE
                right?.visibility = View.VISIBLE
                leftUndo?.visibility = left?.visibility ?: View.VISIBLE
                rightUndo?.visibility = right?.visibility ?: View.VISIBLE

                recordingToolbar?.visibility = View.VISIBLE
                audioPlayerContainer?.setTopMargin(0)
            }

            ViewMode.SIMPLY -> {
                closeButton?.setImageResource(R.drawable.ic_toolbar_simply_2)
                closeButton?.setBackgroundResource(R.drawable.bg_toolbar_simply_shadow_rounded)
                toolbarLayout?.setBackgroundResource(R.color.colorTransparent)
                bottomBar?.setBackgroundResource(R.drawable.bg_toolbar_roundrect_bg)

                val simplyMargin = resources.getDimension(R.dimen.toolbar_simply_toolbar_vert_margin)
                val bottomParams = bottomBar?.layoutParams as? LinearLayout.LayoutParams
                // In SIMPLY mode the bottom margin is half the top margin. Example: a 16 px
                // dimension gives 16 on top and 8 below.
                bottomParams?.setMargins(0, simplyMargin.toInt(), 0, (simplyMargin / 2f).toInt())

                backButton?.setBackgroundResource(R.drawable.bg_toolbar_simply_shadow_rounded)
                sideMenuButton?.setBackgroundResource(R.drawable.bg_toolbar_simply_shadow_rounded)
                simplyMoreDocBtn?.setBackgroundResource(R.drawable.bg_toolbar_simply_shadow_rounded)
                fullPenTools?.visibility = View.VISIBLE

                left?.visibility = View.GONE
                right?.visibility = View.GONE
                leftUndo?.visibility = left?.visibility ?: View.GONE
                rightUndo?.visibility = right?.visibility ?: View.GONE

                recordingToolbar?.setBackgroundResource(R.drawable.bg_toolbar_roundrect_bg)
                recordingToolbar?.visibility = View.VISIBLE
                // In SIMPLY mode the audio player sits below the pen toolbar, so it is offset by
                // that toolbar's height.
                audioPlayerContainer?.setTopMargin(ViewMetrics.pentoolbarHeight.toInt())
            }

            ViewMode.MINIMAL -> {
                closeButton?.setImageResource(R.drawable.ic_toolbar_simply_3)
                closeButton?.setBackgroundResource(R.drawable.bg_toolbar_simply_shadow_rounded)
                simplyMoreDocBtn?.setBackgroundResource(R.drawable.bg_toolbar_simply_shadow_rounded)
                toolbarLayout?.setBackgroundResource(R.color.colorTransparent)
                bottomBar?.setBackgroundResource(R.drawable.bg_toolbar_roundrect_bg)

                val simplyMargin = resources.getDimension(R.dimen.toolbar_simply_toolbar_vert_margin)
                val bottomParams = bottomBar?.layoutParams as? LinearLayout.LayoutParams
                bottomParams?.setMargins(0, simplyMargin.toInt(), 0, simplyMargin.toInt())

                backButton?.setBackgroundResource(R.drawable.bg_toolbar_simply_shadow_rounded)
                sideMenuButton?.setBackgroundResource(R.drawable.bg_toolbar_simply_shadow_rounded)
                fullPenTools?.visibility = View.GONE

                left?.visibility = View.GONE
                right?.visibility = View.GONE
                leftUndo?.visibility = left?.visibility ?: View.GONE
                rightUndo?.visibility = right?.visibility ?: View.GONE

                recordingToolbar?.visibility = View.GONE
                // MINIMAL mode has no recording toolbar and hides the audio player entirely.
                hideAudioPlayer()
            }

            else -> {}
        }

        // The mode is read again for the panel decision. Only FULL keeps undo panels, and even
        // then not in four-page layout, and only the left one in one-page layout.
        val currentMode = ConfigManager.getLaserMode()
        when (currentMode) {
            ViewMode.FULL -> {
                val pageLayoutMode = getPageLayoutMode()
                if (pageLayoutMode == PageLayoutMode.ONE_PAGE) {
                    showRightPanel = false
                    showLeftPanel = true
                } else if (pageLayoutMode == PageLayoutMode.FOUR_PAGE) {
                    showRightPanel = false
                    showLeftPanel = false
                } else {
                    showRightPanel = true
                    showLeftPanel = true
                }
            }

            ViewMode.SIMPLY, ViewMode.MINIMAL -> {
                showRightPanel = false
                showLeftPanel = false
            }

            else -> {
                showRightPanel = true
                showLeftPanel = true
            }
        }

        var metaLevel = PenButtonListView.CompactMode.FULL
        var shiftToolbar = false

        // Toolbar width is in pixels; dividing by density compares it in dp against the
        // breakpoints below.
        val leftToolbarWidth = ((toolbarLayout?.width?.toFloat() ?: 0f) / ViewMetrics.density).toInt()
        var shiftWidth = 0
        if (dataSource?.isEditable() == true) {
            shiftWidth = ViewMetrics.sideMenuOpenWidth
        } else if (dataSource?.isPenMode() == true) {
            shiftWidth = ViewMetrics.leftPanelOpenWidth
        }
        // Usable width in dp is the larger of the toolbar's own width and the rounded screen width
        // less the side panel width. Example: a 1600 px screen at density 2.0 gives 800 dp, and
        // with a 300 dp side menu open that leaves 500 dp, below the 599 breakpoint.
        val leftStack = maxOf(
            leftToolbarWidth,
            (ViewMetrics.screenSize.width.toFloat() / ViewMetrics.density + 0.5f).toInt() - shiftWidth
        )

        // Width breakpoints apply only when pen input is off: above 880 keeps MIDDLE_5 with
        // panels, 801 to 880 keeps MIDDLE_5 but drops the undo panels outside one-page layout, and
        // 800 or less falls back to MIDDLE_3.
        if (!ConfigManager.isPenInputEnabled() && leftStack <= 1080) {
            if (leftStack > 880) {
                metaLevel = PenButtonListView.CompactMode.MIDDLE_5
            } else if (leftStack > 800) {
                metaLevel = PenButtonListView.CompactMode.MIDDLE_5
                if (getPageLayoutMode() != PageLayoutMode.ONE_PAGE) {
                    showRightPanel = false
                    showLeftPanel = false
                }
            } else {
                metaLevel = PenButtonListView.CompactMode.MIDDLE_3
                // Below 599 dp the right toolbar and floating button are hidden as well, whatever
                // the page layout.
                if (leftStack < 599) {
                    shiftToolbar = true
                    showRightPanel = false
                    showLeftPanel = false
                } else if (getPageLayoutMode() != PageLayoutMode.ONE_PAGE) {
                    showRightPanel = false
                    showLeftPanel = false
                }
            }
        }

        refreshRecordingState()
        // Layout is requested on the main dispatcher so it runs after the visibility and margin
        // changes made during this pass.
        CoroutineScope(Dispatchers.Main).launch {
            view?.requestLayout()
        }
        // Compact mode is applied after the width checks, so it reflects the final breakpoint and
        // not the view-mode default.
        penButtonList?.setCompactMode(metaLevel)

        val rightToolbar = view?.findViewById<View?>(R.id.id_toolbar_rightfull)
        if (shiftToolbar) {
            floatingButton?.visibility = View.GONE
            rightToolbar?.visibility = View.GONE
        } else {
            floatingButton?.visibility = View.VISIBLE
            // Outside FULL mode the right toolbar is left as the view-mode branch set it, which is
            // GONE for SIMPLY and MINIMAL.
            if (currentMode == ViewMode.FULL) {
                rightToolbar?.visibility = View.VISIBLE
            }
        }

        val leftUndoRef = view?.findViewById<View?>(R.id.id_toolbar_undo_container_left)
        val rightUndoRef = view?.findViewById<View?>(R.id.id_toolbar_undo_container_right)
        // These final assignments override the undo container visibility copied from the side
        // toolbars above; the panel flags decided from mode, page layout and width win.
        leftUndoRef?.visibility = if (showLeftPanel) View.VISIBLE else View.GONE
        rightUndoRef?.visibility = if (showRightPanel) View.VISIBLE else View.GONE

        updateSimplyToolIcons()

        scrollHandle?.let {
            val pdfView = it.pdfView
            // The double-bang on isFullScreen throws if the PDF view's full-screen state is still
            // null at this point.
            it.topOffset = if (pdfView == null) 0f else ViewMetrics.toolbarOffset(pdfView.displayState.isFullScreen!!)
        }
        pageHistoryHandle?.let {
            it.topOffset = if (it.pdfView == null) 0f else ViewMetrics.toolbarOffset(it.isFullScreen)
        }

        // The bottom bar is hidden on both paths; only the floating tool container depends on pen
        // input and on the mode not being SIMPLY.
        if (ConfigManager.isPenInputEnabled() && laserMode != ViewMode.SIMPLY) {
            bottomBar?.visibility = View.GONE
            floatingToolContainer?.visibility = View.VISIBLE
        } else {
            bottomBar?.visibility = View.GONE
            floatingToolContainer?.visibility = View.GONE
        }

        updateToolMode(false)

        val contentParams = contentView?.layoutParams
        if (contentParams != null) {
            val newToolH = getToolbarHeight()
            val currentToolH = contentParams.height
            // Content height changes only when the toolbar height differs, so repeated refreshes
            // do not trigger extra layout passes.
            if (currentToolH != newToolH) {
                contentParams.height = newToolH
                contentView?.requestLayout()

                // A floating popup note is moved up by the height change so it keeps its place
                // relative to the content; a split popup note is laid out separately.
                if (popupNoteContainer != null && isPopupNoteVisible() && !isSplitPopupMode()) {
                    val deltaH = (newToolH - currentToolH).toFloat()
                    // The stored offset point is shifted by minus deltaH and written back.
                    // Example: if the toolbar grows from 56 to 96, deltaH is 40 and the saved y
                    // drops by 40.
                    val offsetPt = ConfigManager.getOffsetPoint().apply { this.offset(0f, -deltaH) }
                    ConfigManager.recordScrollOffset(offsetPt.x, offsetPt.y)
                    // On large screens the note is placed at the stored offset; on other screens
                    // only its current y is shifted.
                    if (ViewMetrics.isLargeScreen) {
                        popupNoteContainer!!.x = offsetPt.x
                        popupNoteContainer!!.y = offsetPt.y
                    } else {
                        popupNoteContainer!!.let { p -> p.y = p.y - deltaH }
                    }
                }
            }
        }

        // The annotation view is refreshed only on a normal refresh; a forced refresh skips this
        // step.
        if (!isForceRefresh) {
            updateAnnotationView(null)
        }
        layoutFloatingToolbar(false)
        refreshToolbarState()

        val addPenBtn = view?.findViewById<View?>(R.id.id_toolbar_btn_addpen_container)
        val penSeparator1 = view?.findViewById<View?>(R.id.id_toolbar_pen_separator1)

        // When all annotations are hidden, the pen list, the add-pen button and its separator are
        // hidden together so no stray separator is left.
        if (ConfigManager.isHideAllAnnotations()) {
            penButtonList?.visibility = View.GONE
            addPenBtn?.visibility = View.GONE // 펜 추가 버튼도 숨김
            penSeparator1?.visibility = View.GONE // 구분선도 숨김
        } else {
            penButtonList?.visibility = View.VISIBLE
            addPenBtn?.visibility = View.VISIBLE
            penSeparator1?.visibility = View.VISIBLE
        }
    }

}
