/*
 * Feeds a side-menu bookmark list from the named destinations held by the writing activity's
 * recording state, showing each entry's name and its page number counted from 1. Assigning
 * `recyclerView` also makes that list the action listener, and every bind hands the current
 * listener to its row holder. Row holders attach their click, long-click and touch handlers once,
 * when they are created. Rows bound before a list is assigned therefore get a null listener until
 * they are bound again.
 */
package com.belvirix.flexcilnote.writingView.belradex.bookmark

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.click.ClickActionListener
import app.listener.ObjectTouchListener
import app.writing.bookmark.BookmarkLongClickListener
import app.writing.bookmark.NoOpLongClickListener
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import bookmark.Bookmark as NamedDest

class BookmarkAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Handed to each row holder on every bind, so a change here only reaches a row the next time
     * that row is bound.
     */
    var listener: OnBookmarkActionListener? = null

    /** The list showing this adapter; its rows report opens and long presses to it. */
    var recyclerView: BookmarkRecyclerView? = null
        set(value) {
            // Setting the list also replaces `listener`, and assigning null clears both.
            field = value
            listener = value
        }
    var selectedView: View? = null

    interface OnBookmarkActionListener {
        fun onItemLongPress(position: Int, view: View): Boolean
        fun onBookmarkOpen(bookmarkKey: String?)
    }

    /**
     * Walks activity, recording state, document holder and `namedDests`; any missing link, or a
     * context that is not a `WritingViewActivity`, gives 0 rows.
     */
    override fun getItemCount(): Int {
        val wContext = context as? WritingViewActivity
        val audioRecordingState = wContext?.audioRecordingState
        val fragmentHolder = audioRecordingState?.documentRef?.get()
        return fragmentHolder?.namedDests?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // The hard cast throws for holders outside this hierarchy, while the safe cast quietly
        // skips base holders that are not `BookmarkViewHolder`.
        val bHolder = holder as BaseBookmarkViewHolder
        val viewHolder = bHolder as? BookmarkViewHolder ?: return

        viewHolder.itemPosition = position
        viewHolder.itemView.run {
            // Clearing the background removes any drag highlight the list painted on a recycled
            // row view.
            setBackgroundResource(0)

            val wContext = this@BookmarkAdapter.context as? WritingViewActivity
            val audioRecordingState = wContext?.audioRecordingState
            var content: NamedDest? = null
            if(audioRecordingState != null) {
                content = audioRecordingState.getPageItem(position)
            }
            val key = content?.getPageKey()
            // With no item or no key, the row keeps the title, page and listener from its previous
            // binding.
            if(key == null) return
            // `String(CharArray)` builds a separate String instance holding the key's characters.
            viewHolder.bookmarkKey = String(key.toCharArray())

            // The page index is zero-based, so an index of 4 is shown as "5".
            val pageIndex = audioRecordingState?.getPageIndex(key) ?: 0

            viewHolder.titleView?.text = content?.getName()
            viewHolder.pageView?.text = String.format("%d", pageIndex + 1)

            bHolder.setListener(listener)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.sidemenu_bookmark_listitem, parent, false)
        return BookmarkViewHolder(view)
    }


    /**
     * The base holder's `setListener` does nothing, so only subclasses that override it keep a
     * listener.
     */
    open class BaseBookmarkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        open fun setListener(listener: OnBookmarkActionListener?) {}
    }

    /**
     * Inner so its handlers can reach the enclosing adapter.
     */
    inner class BookmarkViewHolder(itemView: View) : BaseBookmarkViewHolder(itemView) {

        private var listener: OnBookmarkActionListener? = null

        override fun setListener(listener: OnBookmarkActionListener?) {
            this.listener = listener
        }

        /** Where a long press on the row starts a drag. */
        val dragListener: OnBookmarkActionListener? get() = listener

        /**
         * Refreshed on every bind; `bookmarkKey` only changes when the entry has a page key.
         */
        var itemPosition: Int = 0
        var bookmarkKey: String? = null

        val itemContainer: View? =
            itemView.findViewById(R.id.id_bookmark_itemcontainer)

        val titleView: TextView? =
            itemView.findViewById<View>(R.id.id_bookmark_textview) as? TextView

        val pageView: TextView? =
            itemView.findViewById<View>(R.id.id_bookmark_page_textview) as? TextView

        /**
         * When the container is a separate child view, the row's outer view gets its own
         * long-click and touch handlers in addition to those on the container.
         */
        init {
            itemContainer?.run {

                setOnLongClickListener(
                    BookmarkLongClickListener(this@BookmarkViewHolder, this, itemView)
                )


                setOnClickListener(ClickActionListener(
                    this@BookmarkAdapter,
                    9, this@BookmarkViewHolder))

                if (itemView != this) {
                    itemView.setOnLongClickListener(
                        NoOpLongClickListener(this@BookmarkViewHolder)
                    )

                    itemView.setOnTouchListener(
                        ObjectTouchListener(2, this@BookmarkViewHolder)
                    )
                }
            }
        }
    }
}
