/*
 * Shows a two-level list of courses grouped by category: first one row per category, then, after a
 * tap, the course rows of the category the selection listener points at. A single displayMode
 * field decides the item count, the ids, the view types and how rows bind, so changing it must be
 * followed by a full data-set refresh. Selection and cancel actions are delegated to the
 * SelectionState listener. The two update methods change a course's download state in place and
 * redraw only that row, and only while courses are shown.
 */
package app.click

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.dmc.MyCourseListResponse
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.belvirix.flexcilnote.edu.R
import com.google.android.material.progressindicator.LinearProgressIndicator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DMCCourseListItemAdapter(_context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val context: Context = _context
    /**
     * Categories in display order; each carries its own courses. Filled later by callers, starts
     * empty from init.
     */
    var items: ArrayList<MyCourseListResponse.Category>
    /**
     * Every row is drawn the same way at any moment; this value decides which.
     */
    var displayMode: ListMode = ListMode.CATEGORY
    var selectionListener: SelectionState? = null

    override fun getItemCount(): Int {
        // In COURSE mode the count is that of the chosen category's courses, not of all
        // categories.
        return if (displayMode == ListMode.CATEGORY) items.size else getCourses().size
    }

    // Courses of the category currently chosen by the selection listener
    fun getCourses(): List<MyCourseListResponse.Category.Course> {
        // A missing listener gives -1, which is passed straight to items as the index.
        val index = selectionListener?.getSelectedCount() ?: -1
        return items[index].courses
    }

    override fun getItemId(position: Int): Long {
        return if (displayMode == ListMode.CATEGORY) {
            // The id is derived from the hashCode of whatever object sits at this position in the
            // current mode.
            items[position].hashCode().toLong()
        } else {
            getCourses()[position].hashCode().toLong()
        }
    }

    override fun getItemViewType(position: Int): Int {
        // View types are the enum ordinals, which onCreateViewHolder maps back to holder classes.
        return if (displayMode == ListMode.CATEGORY) ListMode.CATEGORY.ordinal else ListMode.COURSE.ordinal
    }

    private fun onClick(position: Int) {
        // The tapped category is opened through the listener, whose getSelectedCount later
        // chooses which courses are listed.
        this.selectionListener?.setMode(position, ListMode.CATEGORY)
        // Switching modes changes every row's type and count, so only a full refresh keeps the
        // RecyclerView consistent.
        this.displayMode = ListMode.COURSE
        this.notifyDataSetChanged()
    }

    private fun selectChoice(itemPosition:Int) {
        // Toggles the row (deselectItem flips its membership in the selected set).
        selectionListener?.deselectItem(itemPosition)
        notifyItemChanged(itemPosition)
    }

    /**
     * The thumbnail is Base64 text decoded to bytes and handed to Glide as a bitmap. A null or
     * empty value returns early and leaves the view's current image untouched.
     */
    fun loadThumbnail(thumbnail: String?, targetView: ImageView) {
        if (thumbnail.isNullOrEmpty()) return
        runCatching {
            CoroutineScope(Dispatchers.IO).launch {
                thumbnail.let {
                    Base64.decode(it, Base64.DEFAULT)
                }.let {
                    Glide.with(context).asBitmap().load(it)
                }.let {
                    // Neither the disk nor the memory cache is used, so each bind decodes the
                    // image again.
                    it.diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).dontAnimate()
                }.into(object : CustomTarget<Bitmap>() {
                    override fun onLoadCleared(placeholder: Drawable?) {
                        CoroutineScope(Dispatchers.Main).launch {
                            // Glide callbacks are posted to the main thread before the view is
                            // touched.
                            targetView.setImageDrawable(placeholder)
                        }
                    }
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        CoroutineScope(Dispatchers.Main).launch {
                            targetView.setImageBitmap(resource)
                        }
                    }
                })
            }
        }
    }

    /**
     * cPos is a category index, but sPos is matched against courseId and not used as a position.
     * For example, sPos 42 finds the course whose courseId is 42 at index 3, and row 3 is
     * refreshed.
     */
    fun updateDownloadStatus(cPos: Int, sPos: Int, downloadStatus: MyCourseListResponse.Category.Course.DownloadStatus) {
        items.getOrNull(cPos)?.let {
            val sPosition = it.courses.indexOfFirst { s -> s.courseId == sPos }
            if (sPosition < 0) return
            val course = it.courses.getOrNull(sPosition)
            course?.downloadState?.apply {
                // Setting both byte counts to -1 makes a QUEUED row bind with its bar hidden and
                // indeterminate.
                downloadedBytes = -1
                totalBytes = -1
                status = downloadStatus
            }
            // In CATEGORY mode the rows show no courses, so nothing needs redrawing.
            if (displayMode == ListMode.COURSE) {
                notifyItemChanged(sPosition)
            }
        }
    }

    /**
     * Replaces the whole state object rather than editing fields, so the bytes and status all come
     * from downloadInfo.
     */
    fun updateDownloadInfo(cPos: Int, sPos: Int, downloadInfo: MyCourseListResponse.Category.Course.DownloadState) {
        items.getOrNull(cPos)?.let {
            val sPosition = it.courses.indexOfFirst { s -> s.courseId == sPos }
            if (sPosition < 0) return
            val course = it.courses.getOrNull(sPosition)
            course?.downloadState = downloadInfo
            if (displayMode == ListMode.COURSE) {
                notifyItemChanged(sPosition)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ListMode.CATEGORY.ordinal) {
            CategoryViewHolder(parent)
        } else {
            CourseViewHolder(parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemView = holder.itemView
        if (holder is CategoryViewHolder) {
            val thumbnailView: ImageView? = itemView.findViewById(R.id.id_categoryitem_thumbnail)
            val textView: TextView? = itemView.findViewById(R.id.id_categoryitem_title)
            val categoryList = items
            val categoryItem = categoryList[position]
            textView?.text = categoryItem.language

            // A category's picture is its first course's thumbnail, so a category with no courses
            // fails here.
            loadThumbnail(categoryItem.courses[0].thumbnail, thumbnailView!!)

            holder.itemView.setOnClickListener {
                onClick(position)
            }
            // Category rows are never shown as selected.
            holder.itemView.isSelected = false
        } else {
            val thumbnailView: ImageView? = itemView.findViewById(R.id.id_digitalitem_thumbnail)
            val textView: TextView = itemView.findViewById(R.id.id_courseitem_title)
            val selectView: ImageView = itemView.findViewById(R.id.id_course_select_btn)
            val progressView: LinearProgressIndicator = itemView.findViewById(R.id.id_download_indicator)
            val progressCancelView: ViewGroup = itemView.findViewById(R.id.id_courseitem_cancel_btn)
            val courseItemCompleteView: ImageView = itemView.findViewById(R.id.id_courseItem_complete_btn)
            val courseList = getCourses()
            val course = courseList[position]
            textView.text = course.title
            // Holders are recycled, so every status view is hidden first and the download state
            // below turns on only what it needs.
            progressCancelView.visibility = View.INVISIBLE
            courseItemCompleteView.visibility = View.INVISIBLE
            progressView.visibility = View.INVISIBLE

            loadThumbnail(course.thumbnail, thumbnailView!!)

            // Checkboxes and highlight appear only while the listener reports selection mode.
            // Otherwise row taps do nothing, because the click handler reads the flag captured at
            // this bind.
            val allSelected = selectionListener?.isAllSelected() ?: false
            // Selection is looked up by row position, not by course id.
            val isSelected = selectionListener?.isItemSelected(position) ?: false
            if (allSelected) {
                selectView.isSelected = isSelected
                holder.itemView.isSelected = isSelected
                selectView.visibility = View.VISIBLE
            } else {
                holder.itemView.isSelected = false
                selectView.visibility = View.GONE
            }
            progressCancelView.setOnClickListener {
                // Cancelling drops the course's download group (group ids are course ids).
                selectionListener?.selectItem(course.courseId)
            }
            holder.itemView.setOnClickListener {
                if (allSelected) {
                    selectChoice(position)
                }
            }
            // A course without download state keeps the reset, all-hidden look.
            val downloadState = course.downloadState ?: return
            when (downloadState.status) {
                MyCourseListResponse.Category.Course.DownloadStatus.NONE -> {
                    progressView.visibility = View.INVISIBLE
                    progressCancelView.visibility = View.INVISIBLE
                    courseItemCompleteView.visibility = View.INVISIBLE
                }
                MyCourseListResponse.Category.Course.DownloadStatus.QUEUED -> {
                    // The -1 set by updateDownloadStatus hides the bar and marks it indeterminate.
                    // Real byte counts show it.
                    progressView.visibility = if (downloadState.downloadedBytes == -1) View.INVISIBLE else View.VISIBLE
                    if (progressView.visibility == View.INVISIBLE) {
                        progressView.isIndeterminate = true
                    }
                    progressCancelView.visibility = View.VISIBLE
                    courseItemCompleteView.visibility = View.INVISIBLE
                }
                MyCourseListResponse.Category.Course.DownloadStatus.DOWNLOADING -> {
                    progressCancelView.visibility = View.VISIBLE
                    courseItemCompleteView.visibility = View.INVISIBLE
                    progressView.isIndeterminate = false
                    progressView.visibility = View.VISIBLE
                    // The bar's progress value is taken from totalBytes.
                    progressView.setProgress(downloadState.totalBytes)
                }
                MyCourseListResponse.Category.Course.DownloadStatus.COMPLETED -> {
                    progressView.visibility = View.INVISIBLE
                    progressCancelView.visibility = View.INVISIBLE
                    courseItemCompleteView.visibility = View.VISIBLE

                    val anim = AnimationUtils.loadAnimation(context, R.anim.fade_out).apply {
                        duration = 2500
                    }
                    // The status is reset before the animation runs, so a later rebind of this row
                    // shows NONE instead of replaying the checkmark.
                    downloadState.status = MyCourseListResponse.Category.Course.DownloadStatus.NONE
                    anim.setAnimationListener(object : Animation.AnimationListener{
                        override fun onAnimationRepeat(animation: Animation?) {
                        }
                        override fun onAnimationEnd(animation: Animation?) {
                            // After the 2500 ms fade the checkmark is hidden for good, since
                            // fade_out alone need not keep it hidden.
                            courseItemCompleteView.visibility = View.INVISIBLE
                        }
                        override fun onAnimationStart(animation: Animation?) {
                        }
                    })
                    courseItemCompleteView.startAnimation(anim)
                }
                else -> {}
            }
        }
    }

    class CategoryViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.product_dreammakers_category_listitem, parent, false))

    class CourseViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.product_dreammakers_course_listitem, parent, false))

    /**
     * Runs after the property initialisers, giving items an empty list before any count is asked
     * for.
     */
    init {
        this.items = arrayListOf()
    }
}
