/*
 * When run, schedules a full redraw with the stored flag on one of the fragment's PDF views. Type
 * codes other than 0 or 1 do nothing, and a null view is skipped.
 */
package app.writing.listeners

import drawing.DrawingLayer as AnnotationType
import com.belvirix.flexcilnote.writingView.WritingFragment

/**
 * The type code picks the branch in run: 0 redraws pdfView, 1 redraws popupNotePdfView.
 */
class MultiTaskRunnable private constructor(val fragment: Any, val pageIndex: Any?, val bool: Boolean, val type: Int): Runnable {

    /**
     * The public constructor takes only a WritingFragment, so the casts in run succeed for every
     * object built through it.
     */
    constructor(fragment: WritingFragment, pageIndex: Int?, bool: Boolean, type: Int) : this(fragment as Any, pageIndex, bool, type)

    override fun run() {
        when(type) {
            0 -> {
                (fragment as WritingFragment).pdfView?.let {
                    it.scheduleRedraw(AnnotationType.ALL, bool)
                }
            }
            1 -> {
                (fragment as WritingFragment).popupNotePdfView?.let {
                    it.scheduleRedraw(AnnotationType.ALL, bool)
                }
            }
        }
    }
}
