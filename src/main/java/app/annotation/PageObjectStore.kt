/*
 * Builds a page model that loads the page from objectDir on construction and then fills objects
 * with the links stored for this page under the document's objects path.
 */
package app.annotation

import annotation.LinkAnnotation
import annotation.LinkAnnotation.LinkStore
import app.drawing.model.StoragePaths
import app.pagestore.PageModel

class PageObjectStore(
    documentKey: String,
    pageKey: String,
    objectDir: String
) : PageModel(documentKey, pageKey) {

    val objects: ArrayList<LinkAnnotation>

    init {
        loadPage(objectDir, pageKey, false)
        val url = StoragePaths.documentObjectsPath(documentKey)
        objects = LinkStore.loadLinks(url, pageKey)
    }
}
