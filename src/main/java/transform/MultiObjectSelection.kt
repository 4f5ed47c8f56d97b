package transform

/** A selection of several page objects, under the name the editor's transform code uses. */
typealias MultiObjectSelection = app.annotation.selection.SelectionBox
