/*
 * Marks 80 search texts in a SearchTextStore, marks the first again, and checks that two new
 * stores loading from disk both read the same history. This shows the whole list is read back and
 * that loading leaves the stored history in place.
 */
package app.document.core

import app.drawing.model.StoragePaths
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SearchTextStoreTest {

    @Test
    fun aLongHistoryIsReadBackWholeAndStaysOnDisk() {
        StoragePaths.initPaths(RuntimeEnvironment.getApplication(), "user")
        File(StoragePaths.documentsPath).mkdirs()
        // Some kilobytes of history: more than the reader takes in at once.
        val texts = (1..80).map { "photosynthesis question $it" }
        val store = SearchTextStore()
        texts.forEach { store.markRecent(it) }
        // A text searched again moves to the end.
        store.markRecent(texts[0])
        // Worked order: [t1 … t80] becomes [t2 … t80, t1] once t1 is marked again.
        val expected = texts.drop(1) + texts[0]

        val nextStart = SearchTextStore().apply { load() }
        assertEquals(expected, nextStart.entries)
        // A second load sees the same entries, so the first load did not use up or shorten what
        // was stored.
        val startAfter = SearchTextStore().apply { load() }
        assertEquals(expected, startAfter.entries)
    }
}
