package app.braronor.callbacks

import app.drawing.model.StoragePaths
import com.belvirix.flexcilnote.pdfNavigation.PDFFilesThumbnailRecentListAdapter
import com.google.gson.GsonBuilder
import java.io.File

/**
 * The templates last used for new pages, newest first, kept in a file under the user files folder
 * so the add-page menu can offer them again.
 */
class RecentThumbnailStore {
    @get:JvmName("thumbnailListRef")
    val thumbnailList: MutableList<String> = ArrayList()

    fun getThumbnailList(): MutableList<String> = thumbnailList

    /** Replaces the list with the stored one; a missing or unreadable file leaves it empty. */
    fun load() {
        thumbnailList.clear()
        val file = File(storePath())
        if (!file.exists()) return
        try {
            val stored = gson().fromJson(file.readText(), RecentThumbnailStore::class.java)
            stored?.let { thumbnailList.addAll(it.thumbnailList) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** Moves the template to the front of the stored list and saves it. */
    fun addThumbnail(name: String) {
        load()
        thumbnailList.remove(name)
        thumbnailList.add(0, name)
        while (thumbnailList.size > MAX_ITEMS) {
            thumbnailList.removeAt(thumbnailList.size - 1)
        }
        try {
            val file = File(storePath())
            file.parentFile?.mkdirs()
            file.writeText(gson().toJson(this))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun gson() = GsonBuilder()
        .registerTypeAdapter(RecentThumbnailStore::class.java, PDFFilesThumbnailRecentListAdapter())
        .create()

    private fun storePath() = "${StoragePaths.userFilesPath}/recenttemplates.config.nosync"

    private companion object {
        const val MAX_ITEMS = 20
    }
}
