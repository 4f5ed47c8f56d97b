package history

/** One undoable page edit, under the name the editor's transform code uses. */
typealias UndoItem = app.reference.AnnotationItem
