package app.writing.listeners

import drawing.DrawingLayer as AnnotationType
import com.belvirix.flexcilnote.writingView.WritingFragment

/**
 * The type code picks the branch in run: 0 redraws pdfView, 1 redraws popupNotePdfView.
 */
class MultiTaskRunnable private constructor(val t: Any, val i: Any?, val bool: Boolean, val type: Int): Runnable {

    constructor(t: WritingFragment, i: Int?, bool: Boolean, type: Int) : this(t as Any, i, bool, type)

    override fun run() {
        when(type) {
            0 -> {
                (t as WritingFragment).pdfView?.let {
                    it.scheduleRedraw(AnnotationType.ALL, bool)
                }
            }
            1 -> {
                (t as WritingFragment).popupNotePdfView?.let {
                    it.scheduleRedraw(AnnotationType.ALL, bool)
                }
            }
        }
    }
}
