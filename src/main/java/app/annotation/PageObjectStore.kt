package app.annotation

import annotation.LinkAnnotation
import annotation.LinkStore
import app.drawing.model.StoragePaths
import app.pagestore.PageModel

/**
 * Page model that loads the page's objects from objectDir and its link annotations from the
 * document's objects path.
 */
class PageObjectStore(
    documentKey: String,
    pageKey: String,
    objectDir: String
) : PageModel(documentKey, pageKey) {

    val objects: ArrayList<LinkAnnotation>

    init {
        // Runs in init so that both objectList and objects are filled as soon as the store is
        // constructed.
        loadObjects(objectDir, objectList, false)
        val url = StoragePaths.getDocumentObjectsPath(documentKey)
        objects = LinkStore.loadLinks(url, pageKey)
    }
}
