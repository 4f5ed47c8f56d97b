package selection

/** A PDF text selection of several word runs, under the name the editor's drag code uses. */
typealias GroupSelection = app.shape.AnnotationTextItem
