/*
 * Popup note pane that hosts an AnnotationPDFView filling the frame and reopens the last note
 * shown. initPdfView creates and attaches the view, then picks a note key from the viewer settings
 * or the sample note and passes it to loadNote. loadNote resolves the key through a fallback
 * chain, configures the view with pdfViewListener and getPdfLayoutOption, loads the item and
 * records its key as the last note.
 */
package com.belvirix.flexcilnote.writingView.writingContent.popupnote

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import app.control.DrawingResources
import app.document.core.DocumentManager
import app.fileitem.FileItem
import app.popup.listener.DragCallback
import app.settings.ConfigManager
import layout.FitMode
import app.viewmode.PageLayoutMode
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import pdfview.PdfView
import layout.LayoutOptions
import app.util.PageRenderOptions
import com.belvirix.flexcilnote.activities.WritingViewActivity

class PopupNoteView(
    context: Context, attrs: AttributeSet?
) : FrameLayout(context, attrs) {
    var pdfView: AnnotationPDFView? = null

    /**
     * Read when loadNote builds the renderer, so it must be set before initPdfView or loadNote to
     * reach the view.
     */
    var pdfViewListener: PdfView.PDFViewListener? = null
    var actionListener: DragCallback? = null

    val popupNotePDFView: AnnotationPDFView?
        get() = pdfView
    /**
     * JvmName renames this function on the JVM so it does not clash with getPopupNotePDFView, the
     * getter of the property above; both return pdfView.
     */
    @JvmName("popupNotePDFViewNow")
    fun getPopupNotePDFView(): AnnotationPDFView? = pdfView


    /**
     * The parameter, not the actionListener field, becomes the drag listener. An empty or missing
     * last-note key falls back to the sample note key, which is saved first; if none can be found
     * or created, the view stays attached with no note. Exceptions are printed and swallowed.
     */
    fun initPdfView(actionListener: DragCallback?) {
        if (pdfView == null) {
            pdfView = AnnotationPDFView(context, null as AttributeSet?)
        }
        if (pdfView == null) {
            return
        } else {
            pdfView!!.setScrollThreadHold(DrawingResources.pdfViewScrollThreshold)
            pdfView!!.setBackgroundResource(R.color.colorPdfBackground)
            pdfView!!.setDragPopupListener(actionListener)
            val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            pdfView!!.setLayoutParams(layoutParams)
            addView(pdfView, layoutParams)
            try {
                var itemKey = ConfigManager.viewerSettings.getLastNoteKey()
                if (itemKey == null || itemKey.isEmpty()) {
                    itemKey = getDefaultSampleNoteKey()
                    if (itemKey == null) {
                        return
                    }
                    ConfigManager.viewerSettings.setLastNoteKey(itemKey)
                }
                this.loadNote(null, itemKey)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Reuses the sample note key DocumentManager already holds and creates one only when it has
     * none.
     */
    private fun getDefaultSampleNoteKey(): String? {
        var defaultKey: String? = DocumentManager.defaultSampleNoteKey
        if (defaultKey == null) {
            defaultKey = DocumentManager.createDefaultSampleNoteKey(context)
        }
        return defaultKey
    }

    /**
     * Expects initPdfView to have run: with pdfView null the !! throws, and the catch below only
     * prints it.
     */
    fun loadNote(pageIndex: Int?, fileItemKey: String) {
        val options: PageRenderOptions
        val pdfLayoutOptions: LayoutOptions
        try {
            var fileItem: FileItem? = DocumentManager.findFileItem(fileItemKey, true)
            if (fileItem == null) {
                // Fall back to another file item, then to the sample note
                fileItem = DocumentManager.findDefaultFileItem()
                if (fileItem == null) {
                    // If the sample key resolves to nothing, a fresh one is created, and the
                    // method returns without loading when that fails. A null sample key leaves
                    // fileItem null, so nothing loads and the requested key is saved anyway.
                    val defaultSampleNoteKey = getDefaultSampleNoteKey()
                    if (defaultSampleNoteKey != null) {
                        fileItem = DocumentManager.findFileItem(defaultSampleNoteKey, true)
                        if (fileItem == null) {
                            val createdKey = DocumentManager.createDefaultSampleNoteKey(context) ?: return
                            fileItem = DocumentManager.findFileItem(createdKey, true) ?: return
                        }
                    }
                }
                if (fileItem != null) {
                    ConfigManager.viewerSettings.setLastNoteKey(fileItem.key)
                }
            }
            options = PageRenderOptions(0)
            pdfLayoutOptions = this.getPdfLayoutOption()
            PdfView.PdfRenderViewBuilder(pdfView!!).also { builder ->
                builder.listener = pdfViewListener
                // The editor owns the pane's view as it does its own: the view's selections reach its menus.
                builder.fragment = (context as? WritingViewActivity)?.writingFragment
                builder.isAutoLoad = true
                builder.renderOptions = options
                builder.layoutOptions = pdfLayoutOptions
                builder.build()
            }

            pdfView!!.setIsPopupNote(true)
            pdfView!!.targetPageIndex = pageIndex

            if (fileItem != null) {
                pdfView!!.loadFileItem(fileItem)
            }
            // This saves the key of the item actually loaded, or the requested key if none was
            // found.
            ConfigManager.viewerSettings
                .setLastNoteKey(fileItem?.key ?: fileItemKey)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** The popup note's page layout, under the name the editor reads it by. */
    val pdfLayoutOption: LayoutOptions
        /**
         * Same renaming: the getter becomes pdfLayoutOptionOf so it does not clash with
         * getPdfLayoutOption, which it calls.
         */
        @JvmName("pdfLayoutOptionOf") get() = getPdfLayoutOption()

    /**
     * Builds a new LayoutOptions on each call: one page fitted to width, with isSinglePage and
     * isDoublePage always opposite, both from the double-page setting. isPopupNote stays false
     * here while loadNote marks the view itself with setIsPopupNote(true).
     */
    fun getPdfLayoutOption(): LayoutOptions {
        val options = LayoutOptions()
        options.pageLayoutMode = PageLayoutMode.ONE_PAGE
        options.fitMode = FitMode.WIDTH
        options.isSinglePage = !ConfigManager.viewerSettings.isDoublePageMode()
        options.isDoublePage = ConfigManager.viewerSettings.isDoublePageMode()
        options.isPopupNote = false

        return options
    }

    fun setPDFViewListener(listener: PdfView.PDFViewListener) {
        pdfViewListener = listener
    }
}
