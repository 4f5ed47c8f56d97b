package selection

/** The selection of one image, text box or note, under the name the editor's delete action uses. */
typealias SingleObjectSelection = app.annotation.selection.AnnotationSelectionView
