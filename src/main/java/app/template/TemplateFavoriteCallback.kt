package app.template

import android.view.View
import app.listener.ListType

/** What the favourite list reports to its layout. */
interface TemplateFavoriteCallback {
    /** A long press on the favourite [key]; returns whether it was handled. */
    fun target(view: View?, key: String, listType: ListType): Boolean

    fun onItemSelected(item: TemplateFavoriteListItem)

    /** The favourites changed and should be reloaded. */
    fun onRefresh()
}
