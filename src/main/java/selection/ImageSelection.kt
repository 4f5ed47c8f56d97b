package selection

/** The selection of one image object, under the name the editor's drag code uses. */
typealias ImageSelection = app.annotation.selection.AnnotationSelectionView
