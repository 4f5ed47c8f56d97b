package control

import app.control.DrawingResources

/** Texts the lists show, read from the strings DrawingResources loads at start. */
object DisplayStrings {
    /** Title of the top level of the documents tree. */
    val rootFolderTitle: String get() = DrawingResources.documentsTitle
}
