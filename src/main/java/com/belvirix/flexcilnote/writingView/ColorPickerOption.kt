/*
 * Passes a shape colour popup's events to the annotation view held in a Ref.ObjectRef. Its element
 * is read on each call, so the view may be null or be assigned later. Colour changes go to the
 * selected shape and stroke width goes to the preview path. Property changes go first to the
 * optional delegate and then to the view.
 */
package com.belvirix.flexcilnote.writingView

import app.shape.ShapeObject
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.CustomShapeColorChangeLayout
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import kotlin.jvm.internal.Ref

class ColorPickerOption(
    private val annotationViewRef: Ref.ObjectRef<AnnotationPDFView?>,
    callbackRef: CustomShapeColorChangeLayout.ShapeEditingListener?
) : CustomShapeColorChangeLayout.ShapeEditingListener {
    private val delegate: CustomShapeColorChangeLayout.ShapeEditingListener? = callbackRef

    override fun onColorsChanged(
        fillColor: Int,
        newShape: Int?,
        strokePriority: Int?,
        strokeColor: Int?
    ) {
        annotationViewRef.element?.let { pdfView ->
            val selection = pdfView.selectedAnnotation as? ShapeObject
            // Colour changes apply only when the current selection is a ShapeObject; any other
            // selection, or no selection, is ignored.
            if (selection != null) {
                // The popup hands (alpha, stroke colour, fill colour, dash type) in that order.
                AnnotationPDFView.updateAnnotation(pdfView, true, fillColor, newShape, strokePriority, null, strokeColor)
            }
        }
    }

    override fun onStrokeWidthChanged(scaledWidth: Float) {
        annotationViewRef.element?.setPreviewPathStrokeWidth(scaledWidth)
    }

    override fun onPropertiesChanged(
        isActive: Boolean,
        originalState: Int,
        selectedType: Int?,
        options: Int?,
        opacityLevel: Float?,
        isLocked: Int?
    ) {
        // The delegate is told even when no view is set, and it is told before the view is
        // updated.
        delegate?.onPropertiesChanged(
            isActive,
            originalState,
            selectedType,
            options,
            opacityLevel,
            isLocked
        )
        annotationViewRef.element?.let {
            AnnotationPDFView.updateAnnotation(
                it,
                isActive,
                originalState,
                selectedType,
                options,
                opacityLevel,
                isLocked
            )
        }
    }
}
