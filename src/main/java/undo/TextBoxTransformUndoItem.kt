package undo

/** Undo record of a transformed text box: frame, columns, text and angle before and after. */
typealias TextBoxTransformUndoItem = TextBoxUpdate
