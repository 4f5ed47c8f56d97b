/*
 * Attaches one document's page results to the search result list. It finds the section adapter
 * slot for that document's title header, reuses the cached adapter or creates one, then sets the
 * section and notifies it. It exits early when a search manager exists but its search has not
 * started, or when the result adapter is null.
 */
package app.listener

import android.util.ArrayMap
import app.documents.SearchResultAdapter
import app.documents.SearchSectionAdapter
import com.belvirix.flexcilnote.ui.slideup.SearchDocumentLayout

class SearchDocumentInsertTask(
    private val layout: SearchDocumentLayout,
    private val items: ArrayList<SearchResultAdapter.PageResult>,
    private val docKey: String
) : Runnable {
    override fun run() {
        val manager = layout.searchManager
        if (manager == null || manager.searchStarted) {
            val resAdapter = layout.resultAdapter ?: return
            val section = SearchResultAdapter.SearchResultSection(items, docKey)

            var targetIdx = resAdapter.headers.indexOf(
                SearchResultAdapter.Item(
                    SearchResultAdapter.ItemType.CONTENT_TITLE,
                    docKey
                )
            )
            // Indexes above 0 drop by one to form the adapter key, so a header at 3 uses key 2. A
            // missing header gives -1, which is used unchanged.
            if (targetIdx > 0) {
                targetIdx--
            }

            val interactionAdapters: ArrayMap<Int, SearchSectionAdapter> = resAdapter.sectionAdapters
            val sectionAdapter = if (interactionAdapters.containsKey(targetIdx)) {
                interactionAdapters[targetIdx]
            } else {
                // The new adapter reports to the result adapter and is cached under the key, so
                // later tasks for the same slot reuse it.
                val created = SearchSectionAdapter(resAdapter.context)
                created.listener = resAdapter
                interactionAdapters[targetIdx] = created
                interactionAdapters[targetIdx]
            } ?: return

            sectionAdapter.section = section
            val count = section.items?.size ?: 0
            // With 5 items, position 4 is reported as inserted before the full refresh.
            if (count > 0) {
                sectionAdapter.notifyItemInserted(count - 1)
            }
            sectionAdapter.notifyDataSetChanged()
        }
    }
}
