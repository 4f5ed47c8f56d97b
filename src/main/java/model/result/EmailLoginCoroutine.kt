package model.result

import app.config.PageNode
import app.render.RootRenderNode

/** The analysed page: its node tree and render tree, for a page of the given device size. */
class EmailLoginCoroutine(val width: Float, val height: Float, val pageNumber: Int) {
    lateinit var pageNode: PageNode
    lateinit var rootNode: RootRenderNode

    /** The page's render tree, under the names the editor's text recognisers use. */
    val renderNode: RootRenderNode get() = rootNode
    val root: RootRenderNode get() = rootNode
}
