/*
 * Feeds the download list's RecyclerView from an in-memory list of digital content items. Each row
 * shows a thumbnail, title, publisher, file size and either a download button or a progress ring.
 * updateContentItemList replaces the whole list. updateDownloadInfo changes one item's sync state
 * and then either lets the listener redraw the ring in place or asks for a rebind.
 * onBindViewHolder derives each row's state from the item, two stored-content lookups and the
 * listener, and routes button taps back to the listener's startDownload.
 */
package elvetia

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.control.ViewMetrics
import com.bumptech.glide.Glide
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataController
import com.bumptech.glide.load.engine.DiskCacheStrategy
import geometry.FileStorage

class ElveTiaAdapter(_context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val context: Context = _context
    val items = ArrayList<response.EduDigitalContentsItem>()
    /**
     * While this is null, taps do nothing, no row counts as tracked, and every progress change
     * falls back to notifyItemChanged.
     */
    var listener: DownloadItemActionListener? = null

    /** Shows [list] in place of the current items. */
    @android.annotation.SuppressLint("NotifyDataSetChanged")
    fun updateContentItemList(list: List<response.EduDigitalContentsItem>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun getItem(index: Int): response.EduDigitalContentsItem? {
        try {
            // getOrNull returns null for an index outside 0 until the list size, so callers get
            // null rather than an IndexOutOfBoundsException.
            return items.getOrNull(index)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    fun updateDownloadInfo(id: String, downloadInfo: response.SyncState) {
        val len = itemCount
        var index: Int? = null
        // A linear search stops at the first item with this id. An id that is not in the list
        // changes nothing.
        for (i in 0..<len) {
            val item = getItem(i)
            if (item?.id == id) {
                index = i
                break
            }
        }
        if (index != null) {
            val item = getItem(index)
            if (item == null) return
            item.sync = downloadInfo
            // During DOWNLOADING the listener may update the visible ring directly, and only when
            // it returns true is the rebind skipped. QUEUED, COMPLETED and NONE always go through
            // notifyItemChanged.
            if (downloadInfo.mode == response.SyncMode.DOWNLOADING &&
                listener?.updateProgressView(index) == true
            ) {
                return
            }
            try {
                notifyItemChanged(index)
            } catch (e: Exception) {
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        // Uses the item's hashCode as the row id, and 0 for a position with no item.
        return getItem(position)?.hashCode()?.toLong() ?: 0L
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position) ?: return

        val itemView = holder.itemView
        val thumbnail =
            itemView.findViewById<View?>(com.belvirix.flexcilnote.edu.R.id.id_digital_content_thumbnail) as? com.belvirix.flexcilnote.ui.ShadowImageView
        val titleView =
            itemView.findViewById<View?>(com.belvirix.flexcilnote.edu.R.id.id_download_digital_content_title) as? TextView
        val publisherTextView =
            itemView.findViewById<View?>(com.belvirix.flexcilnote.edu.R.id.id_download_digital_content_publisher) as? TextView
        val fileSizeTextView =
            itemView.findViewById<View?>(com.belvirix.flexcilnote.edu.R.id.id_download_digital_content_file_size) as? TextView
        val fileSizeCenterView =
            itemView.findViewById<View?>(com.belvirix.flexcilnote.edu.R.id.id_publisher_file_size_center_view)
        val downloadBtn =
            itemView.findViewById<View?>(com.belvirix.flexcilnote.edu.R.id.id_download_digitalcontents_btn) as? CardView
        val downloadBtnImage =
            itemView.findViewById<View?>(com.belvirix.flexcilnote.edu.R.id.id_download_digital_content_btn_image) as? ImageView
        val progressBar =
            itemView.findViewById<View?>(com.belvirix.flexcilnote.edu.R.id.id_download_digital_content_progressBar) as? com.belvirix.flexcilnote.ui.CircularProgressBar

        if (item.image.isNullOrEmpty()) {
            // fallback drawable when the item has no cover image
            thumbnail?.setImageResource(com.belvirix.flexcilnote.edu.R.drawable.img_thumbnail_placeholder)
        } else {
            thumbnail?.let {
                // DiskCacheStrategy.NONE keeps the loaded image out of Glide's disk cache.
                Glide.with(context).load(item.image)
                    .diskCacheStrategy(DiskCacheStrategy.NONE).into(it)
            }
        }
        titleView?.text = item.title
        if (item.publisher == null) {
            publisherTextView?.text = ""
        } else {
            publisherTextView?.text = item.publisher
        }
        // The publisher label is hidden only when publisher is null; an empty string still leaves
        // it visible.
        if (item.publisher != null) {
            publisherTextView?.setVisibility(View.VISIBLE)
            publisherTextView?.text = item.publisher
        } else {
            publisherTextView?.setVisibility(View.GONE)
        }

        if (item.contentSize > 0) {
            fileSizeTextView?.setVisibility(View.VISIBLE)
            fileSizeTextView?.text = FileStorage.BitmapDecoder.formatFileSize(item.contentSize.toLong())
        } else {
            fileSizeTextView?.setVisibility(View.GONE)
        }

        // The separator shows only when both the publisher and size labels are visible, so a row
        // with just one of them has no stray divider.
        if (publisherTextView?.getVisibility() == View.VISIBLE && fileSizeTextView?.getVisibility() == View.VISIBLE) {
            fileSizeCenterView?.setVisibility(View.VISIBLE)
        } else {
            fileSizeCenterView?.setVisibility(View.GONE)
        }

        // Rows are recycled, so the button, icon and ring are reset to the idle state before this
        // item's own state is applied.
        downloadBtn?.setVisibility(View.VISIBLE)
        downloadBtnImage?.setVisibility(View.VISIBLE)
        progressBar?.setVisibility(View.GONE)

        // Three states are checked in priority order. If either lookup finds the content, the
        // complete icon shows and the button is disabled. If the listener's manager holds the id,
        // or the sync mode is anything but NONE, the ring shows and the button is disabled.
        // Otherwise the enabled download icon shows.
        if (TemplateDataController.findItemBycontentId(item.id) == true ||
            androidx.activity.ActivityUtils.createStickerItem().hasContent(item.id)
        ) {
            downloadBtnImage?.setVisibility(View.VISIBLE)
            downloadBtnImage?.setImageResource(com.belvirix.flexcilnote.edu.R.drawable.ic_edu_digital_content_download_complete)
            downloadBtn?.setEnabled(false)
        } else if (listener?.matchesFilter(item) == true ||
            (item.sync != null && item.sync?.mode != response.SyncMode.NONE)
        ) {
            downloadBtnImage?.setVisibility(View.GONE)
            progressBar?.setVisibility(View.VISIBLE)
            downloadBtn?.setEnabled(false)
        } else {
            downloadBtnImage?.setVisibility(View.VISIBLE)
            downloadBtnImage?.setImageResource(com.belvirix.flexcilnote.edu.R.drawable.ic_edu_digital_content_download_btn)
            downloadBtn?.setEnabled(true)
        }
        if (downloadBtn != null) {
            // The lambda captures the item bound at this position, so a tap starts the download
            // for that item.
            ViewMetrics.setThrottledClickListener(downloadBtn, 1000L) {
                listener?.startDownload(item)
            }
        }

        progressBar?.setMax(100)
        // let is inline, so each return below leaves onBindViewHolder itself. QUEUED sets the ring
        // to 0 and stops, NONE keeps the state chosen above, and a null sync also returns.
        item.sync?.let {
            val progress = when (it.mode) {
                response.SyncMode.QUEUED -> {
                    downloadBtnImage?.setVisibility(View.GONE)
                    progressBar?.setVisibility(View.VISIBLE)
                    progressBar?.setProgress(0)
                    return
                }

                response.SyncMode.DOWNLOADING -> {
                    downloadBtnImage?.setVisibility(View.GONE)
                    progressBar?.setVisibility(View.VISIBLE)
                    // An order of 42, for example, fills the ring to 42 of the maximum of 100 set
                    // above.
                    it.order
                }

                response.SyncMode.COMPLETED -> {
                    downloadBtnImage?.setVisibility(View.GONE)
                    progressBar?.setVisibility(View.VISIBLE)
                    100
                }

                response.SyncMode.NONE -> {
                    return
                }
            }

            progressBar?.setProgress(progress)
        } ?: return
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ElveTiaViewHolder(parent)
    }

    class ElveTiaViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(
            com.belvirix.flexcilnote.edu.R.layout.product_edu_elvetia_listitem_in_fragment,
            parent, false
        )
    )
}
