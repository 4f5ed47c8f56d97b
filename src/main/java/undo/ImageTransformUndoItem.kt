package undo

/** Undo record of a transformed image: frame, crop ratio and angle before and after. */
typealias ImageTransformUndoItem = ChangeObjectFrameCommand
