package undo

/** Undo record of a transformed multi-object selection: its layouts after and before. */
typealias GroupTransformUndoItem = PenLayoutUpdate
