/*
 * Passes pen colour popup events to the annotation view in a Ref.ObjectRef. Live changes only
 * alter the preview path. onChangeFinished tells the delegate, clears both previews and then may
 * commit the change to the annotation.
 */
package com.belvirix.flexcilnote.writingView

import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.CustomColorChangeLayout
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import kotlin.jvm.internal.Ref

class PenStrokeCallback(
    private val annotationViewRef: Ref.ObjectRef<AnnotationPDFView?>,
    callbackRef: CustomColorChangeLayout.ChangeListener?
) : CustomColorChangeLayout.ChangeListener {
    private val delegate: CustomColorChangeLayout.ChangeListener? = callbackRef

    override fun onColorChanged(newColor: Int) {
        annotationViewRef.element?.setPreviewPathColorInSelection(newColor)
    }

    override fun onStrokeWidthChanged(scaledWidth: Float) {
        annotationViewRef.element?.setPreviewPathStrokeWidth(scaledWidth)
    }

    override fun onChangeFinished(isActive: Boolean, paintColor: Int, strokeWidth: Float?) {
        delegate?.onChangeFinished(isActive, paintColor, strokeWidth)
        // Both previews are cleared whether or not anything is committed below.
        annotationViewRef.element?.setPreviewPathColorInSelection(null)
        annotationViewRef.element?.setPreviewPathStrokeWidth(null)
        // If active, colour and width are both committed, and the width may be null. If inactive
        // with a width such as 2.5f, only the width is committed. If inactive with a null width,
        // nothing is committed.
        if (isActive) {
            annotationViewRef.element?.let {
                AnnotationPDFView.updateAnnotation(
                    it,
                    isActive,
                    null,
                    paintColor,
                    null,
                    strokeWidth,
                    null
                )
            }
        } else if (strokeWidth != null) {
            annotationViewRef.element?.let {
                AnnotationPDFView.updateAnnotation(
                    it,
                    isActive,
                    null,
                    null,
                    null,
                    strokeWidth,
                    null
                )
            }
        }
    }
}
