package transform

/** A text box's frame, columns, text and angle taken when a transform starts (the selection's snapshot). */
typealias TextBoxTransformState = app.annotation.selection.TextBoxObject
