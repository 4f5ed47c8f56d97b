package annotation

/** A pen stroke in a selection, under the name the editor's handle test uses: a [Shape]. */
typealias StrokeAnnotation = Shape
