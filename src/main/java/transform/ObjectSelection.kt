package transform

/** The selection of one image, text box or note, under the name the editor's transform code uses. */
typealias ObjectSelection = app.annotation.selection.AnnotationSelectionView
