package annotation

/** A curved marker line in a selection, under the name the editor's handle test uses: a [ShapeInformation]. */
typealias CurveAnnotation = ShapeInformation
