// Kept out of the build (excluded-sources.txt): the datatransport critical-section callback that
// the shrinker merged into MenuClickDispatcher. It compiles only against datatransport's internals,
// which no registry serves; MenuClickDispatcher keeps the side panel's swipe-menu clicks.
package app.writing.bookmark

import ff.s_2
import lf.h_2

/** The library callback of [MenuClickDispatcher], as it stood in it. */
class MenuClickDispatcherLibraryParts(
    private val l: Any?,
    private val kind: Int,
    private val v: Any?,
) : nf.b_2.a_2 {

    /**
     * Kind 2 hands v to the queue on l and returns its result; other kinds need v to be a map of
     * String keys to Int values.
     */
    override fun execute(): Any? {
        when (kind) {
            2 -> {
                val bookmarkManager = (l as h_2)
                val function0 = v as s_2
                val queue = bookmarkManager.c
                return queue.b0(function0)
            }
            else -> {
                val bookmarkManager = (l as h_2)
                val map = v as Map<*, *>
                bookmarkManager.javaClass
                // One call per entry, each with the same reason; an empty map makes no calls and
                // returns null.
                for (entry in map) {
                    val reason = if_.c_2.a_2.INVALID_PAYLOD
                    bookmarkManager.i.c((entry.value as Int).toLong(), reason, entry.key as String)
                }
                return null
            }
        }
    }
}
