package selection

/** One run of selected PDF text, under the name the editor's drag code uses. */
typealias TextSelection = app.shape.TextAnnotation
