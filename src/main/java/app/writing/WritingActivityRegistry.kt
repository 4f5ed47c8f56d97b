/*
 * Tracks open contexts through weak references, so refreshPage can reach each live
 * WritingViewActivity without keeping it alive.
 */
package app.writing

import android.content.Context
import com.belvirix.flexcilnote.activities.WritingViewActivity
import java.lang.ref.WeakReference

object WritingActivityRegistry {
    val activities = ArrayList<WeakReference<Context?>?>()

    var version = 0

    fun refreshPage(pageKey: String) {

        for (x in activities) {
            val context = x?.get() ?: continue
            val activity = context as? WritingViewActivity
            activity?.documentState?.refreshPage(pageKey)
        }
    }

    fun unregister(context: Context?) {
        // clean refs also
        val trash = ArrayList<WeakReference<Context?>?>()
        // Matches are collected first and removed afterwards, because removing inside forEach
        // would throw ConcurrentModificationException.
        activities.forEach {
            if (it?.get() == null || context == it.get()) {
                trash.add(it)
            }
        }
        activities.removeAll(trash)
    }
}
