/*
 * Builds the rows of a RecyclerView list showing the recordings of the document held in
 * AudioPlayer.currentDoc, with one AudioBookmarkSync for each audio key whose sync info loads.
 * reloadItems clears the selection and the list, refills the list from that document, and then
 * calls refreshItems to redraw. onBindViewHolder fills in each row's title, date and duration. It
 * colours the row whose key matches AudioPlayer.audioKey while a controller is active, and in edit
 * mode it shows the check button and the grab handle. Selection is kept as audio keys in
 * selectedKeys, and getSelectedItems maps those keys back to items in list order.
 */
package com.belvirix.flexcilnote.recording.ui.audioplayer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.audio.AudioPlayer
import app.bookmark.AudioBookmarkSync
import collection.AnnotationSubtypeList
import app.control.DrawingResources
import app.documents.MultiClickListener
import app.listeners.AudioItemDragLongClickListener
import app.listeners.ItemActionTouchListener
import app.listeners.StatusCallback
import app.restore.TimeFormatter
import com.belvirix.flexcilnote.edu.R
import geometry.TimeFormats
import java.lang.ref.WeakReference

class AudioItemAdapter(
    private val context: Context,
    recyclerView: AudioItemRecyclerView?
) : RecyclerView.Adapter<AudioItemAdapter.BaseViewHolder>() {

    /**
     * Row drag and selection callbacks. Implementers need only the one-argument onItemSelected,
     * because the defaulted two-argument form forwards to it.
     */
    interface AudioItemEditListener {
        fun onItemDragged(view: View?, target: View?, originalPosition: Int): Boolean
        fun onItemSelected(itemUUID: String)

        /** An item row was clicked; a row with no audio key reports nothing. */
        fun onItemSelected(itemUUID: String?, fromClick: Boolean = true) {
            if (itemUUID != null) onItemSelected(itemUUID)
        }
    }

    /**
     * Held weakly, so the adapter does not keep the list view alive. refreshItems skips that view
     * once it has been collected.
     */
    private val recyclerViewRef = WeakReference(recyclerView)
    /**
     * Rows in display order; the position given to onBindViewHolder indexes straight into this
     * list.
     */
    var audioItems: ArrayList<AudioBookmarkSync> = arrayListOf()
    /**
     * Selection is keyed by audio key rather than by position, so an item with a null key can
     * never be selected.
     */
    val selectedKeys: AnnotationSubtypeList<String> = AnnotationSubtypeList()
    var isEditing: Boolean = false
    var itemEditListener: AudioItemEditListener? = null
    /**
     * This is the flag onBindViewHolder reads to show or hide the check and grab controls. Rows
     * already on screen change only after a rebind, such as through refreshItems.
     */
    var isEditMode: Boolean = false
    var itemChangeListener: StatusCallback? = null

    /** Told of every row click, under the name the row click handler uses. */
    val currentAudio: AudioItemEditListener? get() = itemEditListener

    /**
     * Walks audioItems in order and keeps each item whose non-null key is in selectedKeys.
     * Selected keys with no matching item are ignored, and the result is a separate copy.
     */
    fun getSelectedItems(): List<AudioBookmarkSync> {
        val returnBookmarkList = mutableListOf<AudioBookmarkSync>()

        for (item in audioItems) {
            item.audioKey?.let {
                if (selectedKeys.contains(it)) {
                    returnBookmarkList.add(item)
                }
            }
        }

        return returnBookmarkList.toList()
    }

    /**
     * The selection is cleared first so that stale keys cannot mark newly loaded items. Keys whose
     * sync info loads as null are dropped, so the list can be shorter than audioKeys. With no
     * current document, the list ends up empty.
     */
    fun reloadItems() {
        selectedKeys.clear()
        audioItems.clear()

        AudioPlayer.currentDoc?.let {
            for (uuid in it.audioKeys) {
                AudioBookmarkSync.SyncFilePaths.loadSyncInfoFor(uuid, true)?.let { audioSyncInfo ->
                    audioItems.add(audioSyncInfo)
                }
            }
        }

        refreshItems()
    }

    /**
     * clear is the hook run from onViewRecycled; the base version does nothing.
     */
    open class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        open fun clear() {}
    }

    /**
     * Each child view is looked up by id and cast with as?, so a missing or wrongly typed view
     * becomes null and binding skips it.
     */
    inner class AudioItemViewHolder @SuppressLint("ClickableViewAccessibility") constructor(itemView: View) : BaseViewHolder(itemView) {
        var editListener: AudioItemEditListener? = null

        /** The edit listener bound with the row, which starts its drag. */
        val boundItem: AudioItemEditListener? get() = editListener
        /**
         * Rewritten on every bind. It is null when the position has no item or the item has no
         * key.
         */
        var boundAudioKey: String? = null

        val checkButton: ImageButton? =
            itemView.findViewById<View>(R.id.id_audioitem_check_button) as? ImageButton

        val titleView: TextView? =
            itemView.findViewById<View>(R.id.id_audioitem_title_textview) as? TextView

        val dateView: TextView? =
            itemView.findViewById<View>(R.id.id_audioitem_dateview) as? TextView

        val durationView: TextView? =
            itemView.findViewById<View>(R.id.id_audioitem_title_durationview) as? TextView

        val grapView: View? =
            itemView.findViewById<View>(R.id.id_audioitem_grapview)

        /**
         * The touch listener goes on the grab view only when that view is separate from the row.
         * Long click and click are attached to the whole row.
         */
        init {
            if (grapView != itemView) {
                grapView?.setOnTouchListener(ItemActionTouchListener(this, 0, itemView))
            }

            itemView.setOnLongClickListener(
                AudioItemDragLongClickListener(this@AudioItemAdapter, this, itemView, itemView)
            )

            itemView.setOnClickListener(MultiClickListener(this@AudioItemAdapter, 4, this))
        }

        /**
         * Drops the listener so a recycled row holds none until it is bound again.
         */
        override fun clear() {
            editListener = null
        }
    }

    /**
     * Returns false for an out-of-range position, a null item key or no current player key.
     * Otherwise it needs an active controller and equal keys; for example, matching keys with no
     * active controller still give false.
     */
    fun isPlayingItem(position: Int): Boolean {
        val audioItem = audioItems.getOrNull(position) ?: return false
        val audioKey = audioItem.audioKey ?: return false
        val currentAudioKey = AudioPlayer.audioKey ?: return false

        return AudioPlayer.hasActiveController() && (audioKey == currentAudioKey)
    }

    /**
     * Notifies whatever adapter is currently set on the held RecyclerView, then this adapter. The
     * first step is skipped once the view is gone or has no adapter.
     */
    fun refreshItems() {
        recyclerViewRef.get()?.adapter?.notifyDataSetChanged()
        this.notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return audioItems.size
    }

    /**
     * Holders of any other type are left untouched. Resetting the background to 0 removes whatever
     * background the recycled view carried.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val audioViewHolder = holder as? AudioItemViewHolder ?: return
        audioViewHolder.itemView.setBackgroundResource(0)

        val audioItem = audioItems.getOrNull(position)
        audioViewHolder.boundAudioKey = audioItem?.audioKey

        val isPlayingItem = isPlayingItem(position)
        val colorInt = if (isPlayingItem) {
            context.resources?.getColor(R.color.color_setting_button_control_primary, null)
                ?: DrawingResources.defaultBlueArgb
        } else {
            context.resources?.getColor(R.color.color_ballon_container_maintext, null)
                ?: Color.BLACK
        }

        val durationView = audioViewHolder.durationView
        val dateView = audioViewHolder.dateView
        val titleView = audioViewHolder.titleView

        if (audioItem != null) {
            titleView?.text = audioItem.name
            dateView?.let {
                // The stored timestamp is scaled by 1000 before formatting; for example, 90
                // becomes 90000.0.
                val recordedTime = TimeFormats.dateTimeFormat12h.format(audioItem.timestamp * 1000.0)
                it.text = recordedTime
            }
            durationView?.let {
                // lastModified is shown as the duration after truncation to Long; for example,
                // 65432.9 becomes 65432.
                val displayDurationDouble = audioItem.lastModified
                val displayDuration = TimeFormatter.formatDuration(displayDurationDouble.toLong())
                it.text = displayDuration
            }
        } else {
            // Blanking the text stops a recycled row from showing the previous item's text.
            titleView?.text = ""
            dateView?.text = ""
            durationView?.text = ""
        }

        val isEditMode = this.isEditMode
        val grapView = audioViewHolder.grapView
        val checkButton = audioViewHolder.checkButton
        if (isEditMode) {
            // The check is on only when the button exists, the item exists, its key is non-null
            // and that key is selected. Every other case gives false.
            val checkButtonState = checkButton?.let {
                audioItems.getOrNull(position)?.audioKey?.let { key ->
                    selectedKeys.contains(key)
                } ?: (false)
            } ?: (false)
            checkButton?.isSelected = checkButtonState

            checkButton?.visibility = View.VISIBLE
            grapView?.visibility = View.VISIBLE
        } else {
            checkButton?.visibility = View.GONE
            grapView?.visibility = View.GONE
        }

        titleView?.setTextColor(colorInt)
        // Each bind copies the adapter's current listener, so a listener set later reaches a row
        // only when that row is next bound.
        audioViewHolder.editListener = itemEditListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.audio_listitem_layout, parent, false)
        return AudioItemViewHolder(view)
    }

    override fun onViewRecycled(holder: BaseViewHolder) {
        super.onViewRecycled(holder)

        holder.clear()
    }
}
