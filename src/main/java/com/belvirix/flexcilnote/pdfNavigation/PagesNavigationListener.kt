/*
 * Implements the AddPageListener callbacks for a PDF page-navigation layout. Selection and
 * dismissal are forwarded to the layout's listeners, while template, copy and delete actions go to
 * PDFPagesNavigationLayout helpers or DocumentManager.copyPages. copyPages reads the page keys
 * held in PagesClipboard and hands one list instance both to the copy call and to the nested
 * CopyProgressListener. That listener posts progress, completion and dismissal runnables back onto
 * the layout and reports the same list through actionListener.
 */
package com.belvirix.flexcilnote.pdfNavigation

import android.widget.Toast
import app.click.DownloadStatusRunnable
import app.callbacks2.ScrollListener
import app.document.core.DocumentManager
import app.pagemenu.AddPageListener
import app.pagestore.PagesClipboard
import app.braronor.callbacks.PageNavDeferredRunnable
import app.braronor.callbacks.PagesNavRunnable
import androidx.appcompat.widget.UiStepRunnable
import com.belvirix.flexcilnote.edu.R
import kotlin.jvm.internal.Ref

/**
 * settings is a Ref.BooleanRef, so copyPages reads its element at call time rather than at
 * construction.
 */
class PagesNavigationListener(
    val pageIndex: Int,
    val layout: PDFPagesNavigationLayout,
    val sourceKey: String,
    val targetPath: String?,
    val settings: Ref.BooleanRef
) : AddPageListener {
    override fun onPageSelected(i: Int, fileKey: String) {
        layout.actionListener?.onPagesOrientationChanged(i, fileKey, layout.getSelectedPageKeys());
    }

    override fun onTemplateSelected(fileKey: String, selecteTemplateName: String) {
        PDFPagesNavigationLayout.addPageFromTemplate(pageIndex, layout, sourceKey, selecteTemplateName)
    }

    override fun onDismiss() {
        layout.filesNavigationListener?.onDismiss();
    }

    override fun copyPages() {
        // This same list instance is passed to DocumentManager.copyPages and to
        // CopyProgressListener, so both callbacks report whatever it holds at that moment.
        val copyedPageKeys = ArrayList<String>()
        // The clipboard size is read once, before copying starts, and is used as the progress
        // total.
        val totalPages = PagesClipboard.pageKeys.size

        val message = layout.getResources().getString(R.string.progressing_msg_nav_pageedit_copying_fmt)

        if (targetPath != null) {
            // When the flag is true, no copy happens and PagesNavRunnable with code 3 is posted
            // instead.
            if (settings.element) {
                layout.post(PagesNavRunnable(layout, 3))
                return;
            }
            DocumentManager.copyPages(
                layout.getContext(),
                targetPath,
                PagesClipboard.pageKeys,
                sourceKey,
                pageIndex,
                false,
                copyedPageKeys,
                CopyProgressListener(layout, copyedPageKeys, message, totalPages)
            );
        } else {
            // With a null targetPath, only a short toast appears and nothing is copied.
            Toast.makeText(layout.getContext(), "복사할 페이지가 없습니다.", Toast.LENGTH_SHORT).show();
        }
    }

    override fun deletePages() {
        PDFPagesNavigationLayout.addPage(layout, sourceKey, pageIndex);
    }

    class CopyProgressListener(
        val layout: PDFPagesNavigationLayout,
        val copyedPageKeys: List<String>,
        val message: String,
        val totalPages: Int
    ) : ScrollListener {
        /**
         * Each update is posted to the layout as a DownloadStatusRunnable, so it runs on the
         * view's UI thread with the fixed total and message.
         */
        override fun onScrolled(scrollY: Int) {
            val runnable = DownloadStatusRunnable(totalPages, scrollY, 1, message, layout)
            layout.post(runnable)
        }

        override fun onComplete() {
            layout.actionListener?.onPagesSelected(copyedPageKeys)
            layout.post(UiStepRunnable(13, this.layout))
        }

        /**
         * Dismissal still reports the collected keys, but it posts a different runnable than
         * onComplete does.
         */
        override fun onDismiss() {
            layout.actionListener?.onPagesSelected(copyedPageKeys)
            layout.post(PageNavDeferredRunnable(this.layout, 1))
        }
    }
}
