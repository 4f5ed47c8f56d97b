/*
 * Collects page and annotation edits as an ordered queue of Modification objects. Each public call
 * appends one entry and nothing else, so the queue order is the call order. processedDocument
 * optionally names the document being edited. Nothing here applies the edits or checks indexes,
 * ranges or duplicates.
 */
package com.belvirix.androidpdfium

import com.belvirix.androidpdfium.internal.AddNewPageModification
import com.belvirix.androidpdfium.internal.AnnotationModification
import com.belvirix.androidpdfium.internal.ImportPageListModification
import com.belvirix.androidpdfium.internal.ImportPageModification
import com.belvirix.androidpdfium.internal.Modification
import com.belvirix.androidpdfium.internal.MovePageModification
import com.belvirix.androidpdfium.internal.PageRotationModification
import com.belvirix.androidpdfium.internal.RemovePageModification

class PdfProcessorConfiguration(internal val processedDocument: PdfDocument? = null) {
    /**
     * Entries are only appended here, never removed or reordered.
     */
    internal val modifications = mutableListOf<Modification>()

    fun removePages(pageIndexes: Set<Int>) {
        this.modifications += RemovePageModification(pageIndexes)
    }

    fun rotatePage(pageIndex: Int, by: PdfRotation) {
        this.modifications += PageRotationModification(pageIndex, by)
    }

    /**
     * Indexes arrive as a set, so a repeated index counts once; the target index is stored
     * unchecked.
     */
    fun movePages(pageIndexes: Set<Int>, to: Int) {
        this.modifications += MovePageModification(pageIndexes, to)
    }

    fun modifyAllAnnotations(change: PdfAnnotationChangeTypes) {
        this.modifications += AnnotationModification(change)
    }

    fun addNewPage(atIndex: Int, configuration: PdfNewPageConfiguration? = null) {
        this.modifications += AddNewPageModification(atIndex, configuration)
    }

    /**
     * Takes an ordered List, which may repeat indexes, unlike importPages, which takes a Set.
     */
    fun importPageList(toIndex: Int, from: PdfDocument, pageIndexes: List<Int>? = null) {
        this.modifications += ImportPageListModification(toIndex, from, pageIndexes)
    }

    fun importPages(toIndex: Int, from: PdfDocument, pageIndexes: Set<Int>? = null) {
        this.modifications += ImportPageModification(toIndex, from, pageIndexes)
    }
}
