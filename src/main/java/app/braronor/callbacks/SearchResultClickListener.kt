/*
 * Handles a click on a grid item, with mode fixing how the holder and adapter are cast. Mode 0
 * selects the item through a PageVisibilityOwner, passing the thumbnail's on-screen rectangle. Any
 * other mode marks the item container selected and selects the page in a SearchState.
 */
package app.braronor.callbacks

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.belvirix.flexcilnote.pdfNavigation.PageVisibilityOwner
import app.search.tasks.SearchState

class SearchResultClickListener(val holder : RecyclerView.ViewHolder,
								val owner : RecyclerView.Adapter<*>,
								val position: Int,
								val mode : Int) : View.OnClickListener{
	override fun onClick(v: View?) {
		when(mode){
			0-> {
				// These casts throw ClassCastException if the holder or adapter does not match the
				// mode.
				val pageHolder = holder as PageVisibilityOwner.ViewHolder
				val parent = owner as PageVisibilityOwner
				parent.selectItem(position, Rect().apply {
					// With no thumbnail view the rectangle stays at its default values.
					pageHolder.thumbnailView?.getGlobalVisibleRect(this) })
			}
			else-> {
				val itemHolder = holder as SearchState.GridItemViewHolder
				val parent = owner as SearchState

				itemHolder.itemContainer?.apply {
					this.isSelected = true
				}
				parent.selectPage(position)

			}
		}
	}
}
