package actions

/** The copyright actions a document may be asked to allow, under the page navigator's name. */
typealias DocumentCopyAction = app.drawing.model.DropAction
