package transform

/** The snap guides shown while an object is dragged, under the name the editor clears them by. */
typealias SnapGuide = app.annotation.selection.SnapGuides
