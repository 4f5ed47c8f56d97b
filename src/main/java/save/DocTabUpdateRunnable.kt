package save

import android.graphics.RectF
import android.util.SizeF
import app.pagestore.PageModel

/**
 * Redraws the annotation layer over a page's freshly built thumbnail (its post thumbnail), so
 * tabs and page lists show the page with its annotations.
 */
class DocTabUpdateRunnable(private val log: String?, private val page: PageModel) : Runnable {
    override fun run() {
        val thumbnail = page.thumbnail ?: page.postThumbnail ?: return
        page.updatePostThumbnail(log ?: "thumbnailLoaded", SizeF(thumbnail.width.toFloat(), thumbnail.height.toFloat()), RectF())
    }
}
