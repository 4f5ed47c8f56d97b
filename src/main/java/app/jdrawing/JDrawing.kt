package app.jdrawing

/** The stored pen stroke, under the name the PDF annotation writers use for it. */
typealias JDrawing = annotation.Shape

/** The stored shape drawing, under the name the PDF annotation writers use for it. */
typealias JShapeDrawing = annotation.DrawingShape
