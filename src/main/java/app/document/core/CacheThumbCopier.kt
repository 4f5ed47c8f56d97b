/*
 * Copies a page's two cached files, the one named by the page key and its "_a" companion, from one
 * document's folder into another document's folder under a new page key.
 */
package app.document.core

import app.control.FileUtils
import app.drawing.model.StoragePaths
import geometry.FileStorage

object CacheThumbCopier {
    fun copyPageThumbnails(
        srcDocKey: String,
        srcPageKey: String,
        destDocKey: String,
        dstPageKey: String
    ) {
        val fromPath = FileStorage.helper.joinPath(StoragePaths.documentFolderPath(srcDocKey), srcPageKey)
        val toPath = FileStorage.helper.joinPath(StoragePaths.documentFolderPath(destDocKey), dstPageKey)
        FileUtils.copyFile(fromPath, toPath, "copyCacheThumbFiles", true)
        // The companion path adds "_a" to the page key on both sides, e.g. source "p1" and
        // destination "q7" give ".../p1_a" copied to ".../q7_a".
        FileUtils.copyFile(
            FileStorage.helper.joinPath(StoragePaths.documentFolderPath(srcDocKey), "${srcPageKey}_a"),
            FileStorage.helper.joinPath(StoragePaths.documentFolderPath(destDocKey), "${dstPageKey}_a"),
            "${"copyCacheThumbFiles"}_",
            true
        )
    }
}
