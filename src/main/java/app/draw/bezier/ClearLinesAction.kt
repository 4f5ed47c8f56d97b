/*
 * Callable action that releases the line renderer's GL objects when invoked.
 */
package app.draw.bezier

import com.belvirix.flexcilnote.writingView.writingContent.handwriting.lowlaterncy.LowLatencyRenderer

class ClearLinesAction(
    val renderer: LowLatencyRenderer
) : () -> Unit {

    override fun invoke() {
        renderer.lineRenderer.release()
    }
}
