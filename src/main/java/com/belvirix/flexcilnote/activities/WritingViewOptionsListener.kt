package com.belvirix.flexcilnote.activities

import app.settings.ViewerSettings
import com.belvirix.flexcilnote.ui.ballonpopup.viewsettings.WritingViewSettingsLayout

/**
 * Applies what the editor's viewer settings popup changed; the new value is already stored when a
 * call comes. Page layout options show the document again at its page, laid out from the settings
 * (WritingFragment.createViewConfig); the others redraw the pages and update the window and
 * toolbar from the settings.
 */
internal class WritingViewOptionsListener(private val activity: WritingViewActivity) :
    WritingViewSettingsLayout.ViewOptionsListener {

    private fun relayout() {
        val fragment = activity.writingFragment ?: return
        val view = fragment.pdfView ?: return
        fragment.openDocument(view.curFileItemKey, view.currentPage, null, false)
    }

    private fun redraw() {
        activity.applyWindowOptions()
        activity.writingFragment?.refreshToolbarLayout(false)
        activity.writingFragment?.pdfView?.invalidate()
    }

    override fun onScrollDirectionChanged(options: ViewerSettings) = relayout()
    override fun onPageGapChanged(options: ViewerSettings) = relayout()
    override fun onPageLayoutChanged(options: ViewerSettings) = relayout()
    override fun onViewSettingsChanged(options: ViewerSettings) = relayout()
    override fun onColorFilterChanged() = redraw()
    override fun onPresentationModeChanged() = activity.updatePresentation()
    override fun onKeepScreenOnChanged() = redraw()
    override fun onStatusBarVisibilityChanged() = redraw()
    override fun onToolbarVisibilityChanged() = redraw()
    override fun onToolbarLabelVisibilityChanged() = redraw()
    override fun onPageNumberVisibilityChanged() = redraw()
    override fun onScrollBarVisibilityChanged() = redraw()
    override fun onHyperlinkVisibilityChanged() = redraw()
    override fun onAnnotationVisibilityChanged() = redraw()
}
