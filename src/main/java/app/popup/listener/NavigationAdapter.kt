/*
 * Binds one grid cell per document page in the side navigation list, with its thumbnail, its
 * 1-based page number and a selection frame. The page count, page keys and sizes come from the
 * hosting WritingViewActivity's document session, and without that activity the list is empty.
 * Selection is kept as a position plus a weak reference to the framed container. Both
 * selectPosition and onBindViewHolder update them, clearing the old frame before setting a new
 * one. Click, long-press and more-menu listeners are created anew on every bind and capture the
 * bound position.
 */
package app.popup.listener

import android.content.Context
import android.graphics.PointF
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.documents.CategorySelectHandler
import app.braronor.callbacks.ViewAnimRunnable
import com.belvirix.androidpdfium.util.Size
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.writingView.belradex.navgations.AnnotatedThumbnailImageView
import com.belvirix.flexcilnote.writingView.belradex.navgations.NavigationShadowItemLayout
import java.lang.ref.WeakReference

class NavigationAdapter(
    val context: Context,
    val layoutManager: GridLayoutManager
) : RecyclerView.Adapter<NavigationAdapter.BaseNavHolder>() {
    /**
     * -1 means nothing has been chosen, and binding then frames the document's current page
     * instead.
     */
    var selectedPosition: Int = -1
    /**
     * Weak, so a detached item view isn't kept alive by the adapter; get() can return null at any
     * time.
     */
    var selectedLayout: WeakReference<NavigationShadowItemLayout>? = null

    // position whose item view gets an animation posted on its next bind
    @JvmField
    var pendingPosition: Int = -1

    interface NavigationCallbacks {
        fun onDrag(view: View, position: Int, point: PointF)

        fun onDragEnded()

        fun onDragStarted()

        fun onScrollIdle()

        /** The page's more row was tapped (CategorySelectHandler): its menu, shown by [thumbnail]. */
        fun onThumbnailBound(position: Int, thumbnail: AnnotatedThumbnailImageView)

        fun canMove(from: Int, to: Int): Boolean

        /** A drag came (back) over the list; the current hosts need nothing done then. */
        fun onDragEntered() {}
    }

    var listener: NavigationCallbacks? = null

    interface ItemLongClickListener {
        fun onItemLongClick(position: Int, view: View?): Boolean
    }

    /**
     * Read by NavItemLongClickListener; while it is null, a long press isn't consumed.
     */
    var longClickListener: ItemLongClickListener? = null

    open class BaseNavHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Every view is looked up with a safe cast, so a missing id or a view of another type leaves
     * that field null instead of throwing.
     */
    class NavItemHolder(itemView: View) : BaseNavHolder(itemView) {
        // container layout for thumbnail and page info
        val container: NavigationShadowItemLayout? =
            (itemView.findViewById<View>(R.id.id_nav_item_container) as? NavigationShadowItemLayout).apply {
                    // ViewGroups skip their own onDraw by default, so drawing is turned on for the
                    // container.
                    this?.setWillNotDraw(false)
            }

        // thumbnail view
        val thumbnail: AnnotatedThumbnailImageView? =
            itemView.findViewById<View>(R.id.id_nav_thumbnail) as? AnnotatedThumbnailImageView

        // page number text view
        val pageNumber: TextView? =
            itemView.findViewById<View>(R.id.id_nav_pagenum) as? TextView

        // more options container
        val moreMenu: LinearLayout? =
            itemView.findViewById<View>(R.id.id_nav_more) as? LinearLayout

        val actionButton: ImageButton? =
            itemView.findViewById<View>(R.id.id_btn_nav_btn) as? ImageButton
    }

    /**
     * Clears the frame on the previously held layout, then sets and redraws it on the container of
     * the item now laid out at position. If that item isn't on screen, the stored reference is
     * empty and the frame is applied when the item binds. Example: selecting 3 while 3 is selected
     * returns at once.
     */
    fun selectPosition(position: Int) {
        // Re-selecting the same real position does nothing, while -1 always falls through so it
        // can reset the selection.
        if (selectedPosition == position && selectedPosition != -1) return
        selectedLayout?.get()?.drawSelectedFrame = false
        selectedPosition = position
        val itemView = layoutManager.findViewByPosition(position)
        val selectedLayout = itemView?.findViewById<NavigationShadowItemLayout>(R.id.id_nav_item_container)
        itemView?.let {
            selectedLayout?.drawSelectedFrame = true
            selectedLayout?.invalidate()
        }
        this.selectedLayout = WeakReference<NavigationShadowItemLayout>(selectedLayout)
    }

    override fun getItemCount(): Int {
        // Zero when the context isn't a WritingViewActivity or it has no document session.
        return (context as?  WritingViewActivity)?.documentSession?.getPageCount() ?: 0
    }

    /**
     * Returns without touching the holder when the activity, session or document key is missing,
     * so a recycled cell keeps what it showed before.
     */
    override fun onBindViewHolder(holder: BaseNavHolder, position: Int) {
        val navHolder = holder as? NavItemHolder ?: return
        val act = context as? WritingViewActivity ?: return
        val document = act.documentSession ?: return
        val docKey = document.getDocumentKey() ?: return
        val pageKey = document.pageSource?.get()?.getPageKey(position)

        navHolder.thumbnail?.let {
            it.thumbnailPageKey = pageKey
            val pageSize = document.pageSource?.get()?.getPageSize(position) ?: Size(0.0f, 0.0f)
            // Cleared before loading so a recycled cell doesn't show another page's bitmap; a page
            // without a size gets 0 by 0.
            it.setImageBitmap(null)
            it.setPageSize(pageSize)
            pageKey?.let { key ->
                it.loadThumbnail(docKey, key)
            }
        }

        // set page number
        navHolder.pageNumber?.run {
            // Position 0 shows as "1".
            text = String.format("%d", position + 1)
        }

        run {
            // Framed when this holder's absoluteAdapterPosition is the selected position, or,
            // while nothing is selected, the document's current page (0 if unknown). Example:
            // selectedPosition -1 and current page 4 frame the cell at 4.
            val reselectLayout: Boolean = (
                    (selectedPosition == -1 &&
                            (document.pageSource?.get()?.getCurrentPageIndex() ?: 0) ==
                            navHolder.absoluteAdapterPosition
                        ) ||
                            navHolder.absoluteAdapterPosition == selectedPosition)
            if (!reselectLayout) {
                // Cleared explicitly because the holder may be recycled from a framed cell.
                navHolder.container?.drawSelectedFrame = false
            }
            else {
                // Unframes the previously held layout before taking over the reference.
                selectedLayout?.get()?.drawSelectedFrame = false
                navHolder.container?.drawSelectedFrame = true
                selectedLayout = WeakReference<NavigationShadowItemLayout>(navHolder.container)
            }
        }

        // click listener
        navHolder.itemView.setOnClickListener(
            com.amplifyframework.devmenu.ScreenClickListener(this, 12, navHolder))

        // long press listener
        navHolder.itemView.setOnLongClickListener(
            NavItemLongClickListener(position, navHolder, adapter = this))

        navHolder.actionButton?.visibility = View.VISIBLE
        navHolder.moreMenu?.setOnClickListener(
            CategorySelectHandler(position,
                                     navHolder, this))

        // Used once: the animation is posted to run after layout, and the field is reset so later
        // binds of this position don't repeat it.
        if (pendingPosition == position ) {
            (holder.itemView).post(
                ViewAnimRunnable(
                    1, holder.itemView
                ))
            pendingPosition = -1
        }
    }

    /**
     * There is a single view type, and attachToRoot is false so that RecyclerView attaches the
     * inflated cell itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseNavHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return NavItemHolder(
            layoutInflater.inflate(
                R.layout.sidemenu_navigation_item,
                parent, false )
        )
    }
}
