package transform

/** An image's frame, crop and angle taken when a transform starts (the selection's snapshot). */
typealias ImageTransformState = app.annotation.selection.ImageObject
