/*
 * Feeds a RecyclerView side list of a document's annotations, choosing between two row layouts
 * from the global ConfigManager tool type and stroke mode. In the usual layout, each page that has
 * items for the current tool gets a header row followed by one row per item. getItemViewType,
 * getItemCount, getAnnotationAt, getHyperLinkedItemAt and onBindViewHolder each repeat the same
 * walk over pageAnnotations to turn a flat position into a page and an item index. When the tool
 * is MASKING and the stroke mode is not PAGE, row 0 is a filter header and rows 1..n map to
 * collectAnnotations() entries. Binding picks a row's look from the item's link type and the
 * linked annotation's class, loads previews through shared caches, and installs click listeners
 * that receive this adapter. All of this reads ConfigManager at call time, so a tool or mode
 * change needs a full data-set change notification before RecyclerView sees consistent counts and
 * types.
 */
package com.belvirix.flexcilnote.writingView.belradex.annotation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.ArrayMap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import annotation.InkAnnotation
import annotation.QuizAnnotation
import annotation.ShapeInformation
import annotation.StickyNote
import annotation.TextBox
import annotation.TypedAnnotation
import app.writing.callbacks.ThumbnailCache
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.JTextboxTypeAdapterForSerialize
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.writingView.belradex.navgations.AnnotatedThumbnailImageView
import com.belvirix.flexcilnote.writingView.writingContent.annotation.BlinkAnnotationView
import com.google.gson.GsonBuilder
import app.control.DrawingResources
import app.control.ViewMetrics
import app.document.core.BitmapCache
import tordadex.ImageCache
import geometry.ViewUtils
import app.editor.keyboard.ClickDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.listener.ActionClickListener
import app.writing.listeners.PageAnnotationManager
import app.drawing.model.AnnotationType
import app.drawing.model.StoragePaths
import app.filemanager.option.AnnotationTool
import app.filemanager.option.PrivacyLevel
import reference.DestinationReference
import app.settings.ConfigManager
import belradex.AnnotationHighlightClickListener
import belradex.AnnotationHyperLinkActionListener
import belradex.AnnotationHyperLinkClickListener
import belradex.AnnotationItemClickListener
import belradex.AnnotationItemLongClickListener
import belradex.AnnotationSectionToggleListener
import app.template.ViewClickDispatcher
import app.trash.DispatchingClickListener
import java.io.FileReader
import java.io.Reader

/**
 * Expects a WritingViewActivity as context: every data lookup casts it with as?, so with any other
 * Context the lookups yield null and getItemCount returns 0.
 */
class AnnotationAdapter(
    val context: Context,
    layoutManager: GridLayoutManager,
    val selectionListener: AnnotationListener?
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * value is the int handed to RecyclerView as the view type; onCreateViewHolder compares
     * against SECTION.value and treats any other value as ITEM.
     */
    enum class AnnotationViewType(val value: Int) {
        SECTION(0),
        ITEM(1);
    }

    /**
     * Common base so onBindViewHolder can cast any holder once before deciding its kind. bound is
     * set true when an annotation row is filled and false when a header row is filled.
     */
    open class AnnotationItemHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView){
        var bound:Boolean = false

        /** Only annotation rows have a swipe menu; page headers do not. */
        val swipeEnabled: Boolean
            get() = this is AnnotationViewHolder
    }


    /**
     * Header row: page title plus the masking filter button and the expand-all control. Every view
     * is looked up with as?, so a layout lacking one of these ids yields null, and the bind code
     * skips that view through ?. calls.
     */
    class SectionViewHolder(sectionView: View) : AnnotationItemHolder(sectionView) {
        val pageNumTitle = sectionView.findViewById<View>(R.id.id_pagenum_title) as? TextView
        val maskingFilterContainer = sectionView.findViewById<View>(R.id.id_masking_filter_container) as? FrameLayout
        val maskingFilterButton = sectionView.findViewById<View>(R.id.id_masking_filter_btn) as? Button
        val maskingAllControl = sectionView.findViewById<View>(R.id.id_masking_all_controll) as? ImageView
        val maskingAllControlContainer = sectionView.findViewById<View>(R.id.id_masking_all_controll_container) as? LinearLayout

    }

    /**
     * Annotation row. As in the header, each view is null when the inflated layout lacks its id.
     * The long press on the container is wired once at creation, because the holder outlives
     * rebinding; per-row data reaches it through boundPosition and clickListener.
     */
    class AnnotationViewHolder(itemView: View) : AnnotationItemHolder(itemView) {
        /**
         * Adapter position from the latest bind. The background image decode compares it with the
         * position it was started for, so a holder recycled to another row ignores a late bitmap.
         */
        var boundPosition: Int = 0

        /**
         * Receives the long press, the row click listeners and the selected state used by
         * markSelected.
         */
        val container: LinearLayout? = itemView.findViewById<View>(R.id.id_anno_container) as? LinearLayout
        val thumbnailView: AnnotatedThumbnailImageView? =
            itemView.findViewById<View>(R.id.id_anno_doc_icon) as? AnnotatedThumbnailImageView
        val iconOutliner: RelativeLayout? =
            itemView.findViewById<View>(R.id.id_anno_doc_icon_outliner) as? RelativeLayout
        val mainIcon: ImageView? = itemView.findViewById<View>(R.id.id_anno_main_icon) as? ImageView
        val refIcon: ImageView? = itemView.findViewById<View>(R.id.id_anno_ref_icon) as? ImageView
        val titleText = itemView.findViewById<View>(R.id.id_anno_title_srcdoc_textview) as? TextView
        val refPageText = itemView.findViewById<View>(R.id.id_anno_ref_srcpage_textview) as? TextView
        val contentText = itemView.findViewById<View>(R.id.id_anno_contents_textview) as? TextView

        val contentImage = itemView.findViewById<View>(R.id.id_anno_contents_imageview) as? ImageView

        val blinkView = itemView.findViewById<View>(R.id.id_blink_view) as? BlinkAnnotationView

        val moveToSourceButton = itemView.findViewById<View>(R.id.id_anno_movetosrc) as? ImageButton

        val maskingFilterContainer = itemView.findViewById<View>(R.id.id_masking_filter_container) as? FrameLayout
        /**
         * annotationContainer and maskingContainer are alternatives: setAnnotationLayout shows
         * exactly one of them, and setMaskingLayout always shows the annotation one.
         */
        val annotationContainer = itemView.findViewById<View>(R.id.id_annotation_container) as? LinearLayout
        val maskingContainer = itemView.findViewById<View>(R.id.id_masking_container) as? LinearLayout
        val maskingTitleText = itemView.findViewById<View>(R.id.id_masking_title_textview) as? TextView
        val maskingContentText = itemView.findViewById<View>(R.id.id_word_masking_contents_textview) as? TextView
        val maskingScoreText = itemView.findViewById<View>(R.id.id_masking_score_textview) as? TextView

        /**
         * Copied from the adapter's longClickListener on every item bind, so a holder carries the
         * listener current at its last bind, or null if setRecyclerView was not called before that
         * bind.
         */
        var clickListener: AnnotationDragListener? = null

        init {
            container?.setOnLongClickListener(AnnotationItemLongClickListener(this,container))
        }
    }

    /**
     * Implemented by the AnnotationRecycleView passed to setRecyclerView, since that method
     * assigns the view to a field of this type; it receives the row position and the pressed view
     * and returns a Boolean result.
     */
    interface AnnotationDragListener {
        fun onItemLongClick(position: Int, v: View?): Boolean
    }

    /** A clicked link row: its holder is rebound to show the item as checked. */
    fun handleItemClick(holder: AnnotationViewHolder) = notifyItemChanged(holder.bindingAdapterPosition)

    /**
     * Fills the masking score block of a row. The score is correct divided by correct plus wrong,
     * as a percentage, and its color band is picked with strict greater-than thresholds. With no
     * attempts at all, a separate "not exist" format and an empty color are used. content, when
     * given and non-empty, is shown in bold under the score.
     */
    fun updateScoreText(correct:Int,wrong:Int,content:String?,holder: AnnotationViewHolder){
        val wrongInt = wrong
        val correctInt = correct
        val totalInt:Int = wrongInt+correctInt
        var colorPrimary:Int = 0
        var gestureMaskingScoreText = ""
        if (totalInt>0){

            // Examples: 9 correct and 1 wrong give 90.0 and the top color; 4 and 6 give 40.0 and
            // the middle color; 3 and 7 give exactly 30.0, which is not above 30, so the lowest
            // color is used.
            val gestureMaskingScore = (correctInt.toFloat() /totalInt.toFloat())*100.0f
            if (gestureMaskingScore>80.0f){
                colorPrimary = ContextCompat.getColor(context,R.color.color_masking_sidemenu_score_until100)
            }else if (gestureMaskingScore>30.0f){
                colorPrimary = ContextCompat.getColor(context,R.color.color_masking_sidemenu_score_until80)
            }else{
                colorPrimary = ContextCompat.getColor(context,R.color.color_masking_sidemenu_score_until30)
            }

            // The percentage is truncated by toInt, so 2 of 3 correct (66.67) prints as 66. The
            // arguments go in the order percent, total, correct.
            gestureMaskingScoreText = String.format(DrawingResources.maskingRateFormat,
                gestureMaskingScore.toInt(),
                totalInt,
                correctInt
            )
        }else{
            // Reached only when correct plus wrong is 0; with non-negative counts both printed
            // numbers are then 0.
            gestureMaskingScoreText =
                String.format(DrawingResources.maskingRateNotExistFormat, totalInt, correctInt)
            colorPrimary = ContextCompat.getColor(context,R.color.color_masking_sidemenu_score_empty)
        }

        // only the first line (the score) is colored
        val spannableString = SpannableString((gestureMaskingScoreText))
        // Both format strings must contain a line break. The color span runs from 0 up to the
        // first one, so only the score line is tinted and the lines after it keep the base color
        // set below.
        val scoreLineIndex = gestureMaskingScoreText.indexOf("\n")
        spannableString.setSpan(ForegroundColorSpan(colorPrimary), 0, scoreLineIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Base style for the whole block; the span above overrides the color of the first line
        // only.
        holder.maskingScoreText?.textSize = 11.0f
        holder.maskingScoreText?.setLineSpacing( 0.0f, 1.1f)
        holder.maskingScoreText?.setTextColor(ContextCompat.getColor(context,R.color.color_writing_sidemenu_anno_item_title_text))
        holder.maskingScoreText?.text = spannableString


        // Three outcomes: non-empty text is shown in bold; null hides the view but keeps its space
        // with INVISIBLE; an empty string leaves visibility as the preceding layout call set it,
        // which for every caller here is GONE from setAnnotationLayout.
        if (content != null) {
            if (content.isNotEmpty()) {
                holder.maskingContentText?.visibility = View.VISIBLE
                val boldContent = SpannableString(content)
                boldContent.setSpan(StyleSpan(Typeface.BOLD), 0, content.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                holder.maskingContentText?.text = boldContent
            }
        }else{
            holder.maskingContentText?.visibility = View.INVISIBLE
        }

    }

    /**
     * Set by setRecyclerView and copied into each item holder on bind; null until then.
     */
    var longClickListener: AnnotationDragListener? = null

    /**
     * Row of the selected item, with -1 meaning none. The masking-filter layout compares it with
     * the row's item index (position minus 1), while the page layout compares it with the raw
     * position.
     */
    var selectedPosition = -1
    /**
     * Container last marked selected, so markSelected can clear it before selecting another.
     * Because views are recycled, it may by then show a different row; onBindViewHolder clears the
     * selection of any row whose position does not match selectedPosition.
     */
    var selectedView: LinearLayout? = null

    /**
     * Keyed by page index. Header binding in the page layout inserts false only for a page seen
     * for the first time and never overwrites an existing entry, so a value stored later survives
     * rebinds.
     */
    val expandedStates = ArrayMap<Int, Boolean>()

    /** The editor's annotation index this list shows; null outside the editor. */
    fun getPageAnnotationManager(): PageAnnotationManager? = (context as? WritingViewActivity)?.pageAnnotationManager

    /**
     * Same result as getPageAnnotationManager; the row lookups in this adapter go through
     * getDataSource instead, which reads a different activity property.
     */
    fun getAnnotationManager(): PageAnnotationManager? = getPageAnnotationManager()

    val listener: AnnotationListener?
        get() = selectionListener

    /**
     * Replaced in init by the localized string resource, and used as the word after the number in
     * every header title.
     */
    var pageLabel = "Page"

    init {
        pageLabel = context.resources.getString(R.string.side_item_page_title)
    }

    /**
     * Row kind for a position. In masking-filter mode only row 0 is a header, decided without
     * reading any data. Otherwise i is the first row of the current page, and a page with pi items
     * covers rows i..i+pi, with row i as its header. Example: item counts 2, 0 and 3 put headers
     * at rows 0 and 3. For position 4 the first page is skipped (0+2+1 <= 4, so i becomes 3); then
     * 4 is not 3 and 3+3+1 > 4, so the row is an ITEM.
     */
    override fun getItemViewType(position: Int): Int {

        val annotationTool = ConfigManager.toolType
        val strokeMode = ConfigManager.strokeMode

        // The same masking-filter test recurs in getItemCount, onBindViewHolder and the lookup
        // methods; the PAGE stroke mode uses the per-page grouping even for the masking tool.
        if (annotationTool == AnnotationTool.MASKING && PrivacyLevel.PAGE != strokeMode) {
            if (position == 0) {
                return AnnotationViewType.SECTION.value
            }else {
                return AnnotationViewType.ITEM.value
            }
        } else {
            val dataSouce = getDataSource()
            if (dataSouce != null) {
                val annotations = dataSouce.pageAnnotations
                if (annotations != null) {
                    var i = 0
                    for (pageAnnotation in annotations) {
                        if (pageAnnotation != null) {
                            val pi = pageAnnotation.countItems(ConfigManager.toolType)
                            // A page with no items for the current tool gets no rows at all, not
                            // even a header, so it is skipped without moving i.
                            if (pi > 0) {
                                if (position != i) {
                                    if (pi + i + 1 <= position) {
                                        i += pi + 1
                                        continue
                                    }
                                    return AnnotationViewType.ITEM.value
                                } else {
                                    return AnnotationViewType.SECTION.value
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached when there is no data source or page list, or when the position lies past the
        // last page's rows.
        return AnnotationViewType.SECTION.value
    }

    /**
     * viewType comes from getItemViewType; attachToRoot is false because RecyclerView attaches the
     * row view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder{
        var holder: AnnotationItemHolder
        if (viewType == AnnotationViewType.SECTION.value) {
            var itemView =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.sidemenu_anno_listsection, parent, false)
            holder = SectionViewHolder(itemView)
        }else{
            var itemView =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.sidemenu_anno_listitem, parent, false)
            holder = AnnotationViewHolder(itemView)
        }
        return holder

    }

    /**
     * Source for every row lookup in this adapter. It reads the activity's audioRecordingState and
     * is null when the context is not a WritingViewActivity.
     */
    fun getDataSource():PageAnnotationManager?{
        return (context as? WritingViewActivity)?.audioRecordingState
    }

    /**
     * Annotation object for a flat row index, found with the page-layout walk: header rows and
     * indexes past the end give null. For an item row, the page's item at index - totalSize - 1 is
     * resolved to its drawn annotation through findLinkedAnnotation with the page key. Example:
     * with item counts 2 and 3, index 5 falls in the second page (totalSize 3), so it is item
     * 5-3-1 = 1.
     */
    fun getAnnotationAt(index: Int): TypedAnnotation? {
        val dataSouce = getDataSource()
        if (dataSouce != null) {
            var totalSize = 0
            val list: List<AnnotationPage?>? = dataSouce.pageAnnotations
            if (list != null) {
                for (sectionItems in list) {
                    if (sectionItems != null) {
                        val pi = sectionItems.countItems(ConfigManager.toolType)
                        if (pi > 0) {
                            if (index == totalSize) {
                                return null
                            }
                            // True when the index falls inside this page's block of header plus pi
                            // items.
                            if (totalSize + pi + 1 > index) {
                                val item =  sectionItems.getItem(
                                    index - totalSize - 1 ,
                                    ConfigManager.toolType
                                )
                                if(item != null) {
                                    return getDataSource()?.findLinkedAnnotation(sectionItems.pageKey,item)
                                }else{
                                    continue
                                }
                            }
                            totalSize += pi + 1
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Masking-filter mode counts one filter header plus one row per collected annotation, so an
     * empty collection still shows the header (count 1) and only a null collection gives 0. Page
     * mode adds n+1 rows for each page with n items: counts 2, 0 and 3 give 3 + 4 = 7.
     */
    override fun getItemCount(): Int {
        val dataSouce = getDataSource()
        var totalSize = 0
        if (ConfigManager.toolType == AnnotationTool.MASKING && PrivacyLevel.PAGE != ConfigManager.strokeMode) {
            val annotationPairs = dataSouce?.collectAnnotations()
            totalSize = if (annotationPairs != null) {
                annotationPairs.size + 1
            }else{
                0
            }
        } else {
            val list: List<AnnotationPage?>? = dataSouce?.pageAnnotations
            if (list != null) {
                for (pageAnnotation in list) {
                    if (pageAnnotation != null) {
                        var pi = pageAnnotation.countItems(ConfigManager.toolType)
                        if (pi != 0) {
                            totalSize += pi+1
                        }
                    }
                }
            }

        }
        return totalSize
    }

    /**
     * Fills a recycled holder for a position. Masking-filter rows are handled first and return.
     * The page layout then walks the pages as getItemViewType does, binding the header when the
     * position equals a page's first row, and binding an item when the position falls inside that
     * page's block.
     */
    override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
        val holder = h as AnnotationItemHolder

        val strokeMode:PrivacyLevel = ConfigManager.strokeMode
        val annotationTool:AnnotationTool = ConfigManager.toolType

        val pageString = pageLabel

        if (annotationTool == AnnotationTool.MASKING && PrivacyLevel.PAGE != strokeMode) {
            // If the data source or collection is null, the holder is left as it was last bound.
            val annotations = getDataSource()?.collectAnnotations() ?: return
            val annotationSize = annotations.size

            // the first row is the filter section
            if (position == 0){
                val sectionHolder = holder as? SectionViewHolder
                if (sectionHolder != null) {
                    sectionHolder.maskingAllControlContainer?.visibility = View.GONE
                    // With 5 collected annotations the header reads "1 ~ 6" followed by the page
                    // label; the upper number is the collection size plus one.
                    sectionHolder.pageNumTitle?.text = String.format("1 ~ %d %s", annotationSize + 1, pageString)
                    sectionHolder.maskingFilterContainer?.visibility = View.VISIBLE
                    sectionHolder.maskingFilterButton?.setOnClickListener(ViewClickDispatcher(4,this))
                    setFilterTitle(strokeMode.value, sectionHolder)
                }

                sectionHolder?.bound = false
                return
            }

            // Row 1 shows collection entry 0. Positions are limited by getItemCount, which is
            // size+1, so itemIndex stays in range as long as the collection has not changed since
            // the count was taken.
            val itemIndex = position - 1
            val itemHolder = holder as? AnnotationViewHolder ?: return
            val pageLinkedItemAt = annotations.get(itemIndex)
            val pageSection = pageLinkedItemAt.pageSection
            // The entry stores a masking key, and the item is looked up by that key in its page
            // section; when no item matches, the holder's views are not touched.
            val item = pageSection.findItemByKey(pageLinkedItemAt.maskingKey)
            if (item != null) {
                itemHolder.boundPosition = position
                itemHolder.clickListener = longClickListener
                itemHolder.bound = true
                val pi = pageSection.pageIndex
                val pageKey = pageSection.pageKey
                // Only unlinked items are drawn here; other link types keep whatever the recycled
                // views showed, apart from the fields set just above.
                when (item.linkType) {
                    AnnotationItem.LinkType.NONE -> {

                        val shape = getDataSource()?.findLinkedAnnotation(pageKey, item)
                        val currentContents = shape as? ShapeInformation
                        val holderTitle = itemHolder.maskingTitleText
                        val holderContentImageView = itemHolder.mainIcon
                        if (currentContents != null) {
                            // Arguments false, true: no reference widgets, and the masking score
                            // container replaces the normal annotation container.
                            setAnnotationLayout(itemHolder, false,true)

                            // Icon built from the mask's stroke color; the score comes from the
                            // shape's correct and wrong counters, with no content line.
                            holderContentImageView?.setImageBitmap(DrawingResources.createBlendMaskBitmap(currentContents.strokeColor))

                            holderTitle?.text = DrawingResources.drawingMaskingTitle
                            updateScoreText(currentContents.correct,currentContents.wrong,null,itemHolder)
                        }
                        val quizAnnotation = shape as? QuizAnnotation
                        if (quizAnnotation != null) {

                            setAnnotationLayout(itemHolder, false,true)

                            if (holderContentImageView != null) {
                                val strokeColor = quizAnnotation.strokeColor
                                val maskingTexture = DrawingResources.smallMaskingTexture
                                val maskingMask = DrawingResources.smallMaskingMask
                                // The textured icon needs both small masking resources; if either
                                // is null, the icon is cleared with a null bitmap.
                                val quizBitmap = if (maskingTexture != null && maskingMask != null) {
                                    DrawingResources.createTexturedMaskBitmap(strokeColor, maskingTexture, maskingMask)
                                } else {
                                    null
                                }
                                holderContentImageView.setImageBitmap(quizBitmap)
                            }

                            val quizText = quizAnnotation.text
                            val markedText = SpannableString(quizText).apply {
                                setSpan(StyleSpan(Typeface.BOLD), 0, quizAnnotation.text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                            }
                            holderTitle?.text = DrawingResources.gestureMaskingTitle
                            // The quiz text is passed as the content line shown in bold under the
                            // score.
                            updateScoreText(quizAnnotation.correctCount,quizAnnotation.wrongCount,quizText,itemHolder)
                        }

                        // The listener receives the page index (pi here holds
                        // pageSection.pageIndex, not an item count), the item index rather than
                        // the row position, and a trailing 0; the page-layout drawing rows pass 1
                        // in that slot.
                        itemHolder.container?.setOnClickListener(
                            AnnotationHyperLinkClickListener(
                                this,
                                item,
                                pi,
                                itemHolder,
                                itemIndex,
                                0
                            )
                        )
                    }
                    else -> {}
                }
                // In this layout the selection is matched against the item index, not the row
                // position.
                if (selectedPosition == itemIndex) {
                    markSelected(itemHolder)
                } else {
                    itemHolder.container?.setSelected(false)
                }
            }

            return
        } else {
            // Page layout, also used for the MASKING tool when the stroke mode is PAGE. i tracks
            // the first row of the current non-empty page.
            val dataSource = getDataSource()
            if (dataSource != null) {
                val list = dataSource.pageAnnotations
                if (list != null) {
                    var i = 0
                    for (pageAnnotation in list) {
                        if (pageAnnotation != null) {
                            val pi = pageAnnotation.countItems(ConfigManager.toolType)
                            if (pi != 0) {
                                val pageKey = pageAnnotation.pageKey
                                // Header title: pageIndex 2 gives the page label followed by 3,
                                // because the number shown is one-based.
                                if (i == position) {
                                    val sectionHolder = holder as? SectionViewHolder
                                    val holderTitle = sectionHolder?.pageNumTitle
                                    val pageIndex: Int = pageAnnotation.pageIndex
                                    holderTitle?.text =
                                        String.format("%s %d", pageString, pageIndex + 1)
                                    // With the masking tool in PAGE mode every header gets the
                                    // expand-all control, whose listener receives the page index,
                                    // the page key and the holder.
                                    if (ConfigManager.toolType == AnnotationTool.MASKING) {
                                        if (sectionHolder != null) {
                                            sectionHolder.maskingAllControlContainer?.setVisibility(View.VISIBLE)
                                            sectionHolder.maskingFilterContainer?.visibility = View.VISIBLE
                                            if (!expandedStates.containsKey(pageIndex)) {
                                                expandedStates.put(pageIndex, false)
                                            }
                                            sectionHolder.maskingAllControl?.setOnClickListener(
                                                AnnotationSectionToggleListener(
                                                    this,
                                                    pageIndex,
                                                    pageKey,
                                                    sectionHolder
                                                )
                                            )
                                        }
                                    } else {
                                        sectionHolder?.maskingAllControlContainer?.setVisibility(View.GONE)
                                    }

                                    // The filter button is wired only on the very first header
                                    // row; every other header hides the filter container, so the
                                    // filter appears once, at the top of the list.
                                    if (ConfigManager.toolType == AnnotationTool.MASKING && position == 0) {
                                        if (sectionHolder != null) {
                                            sectionHolder.maskingFilterButton?.setOnClickListener(ClickDispatcher(25,this))
                                            setFilterTitle(strokeMode.value, sectionHolder)
                                        }
                                    } else {
                                        sectionHolder?.maskingFilterContainer?.visibility = View.GONE
                                    }

                                    sectionHolder?.bound = false
                                    return
                                }
                                // Item row inside this page's block, rows i+1 through i+pi. The
                                // index within the page is position - i - 1: position 4 with i at
                                // 3 gives item 0.
                                if (i + pi >= position) {
                                    val itemHolder = holder as? AnnotationViewHolder
                                    if (itemHolder != null) {
                                        val item = pageAnnotation.getItem(
                                            position - i - 1,
                                            ConfigManager.toolType
                                        ) ?: continue
                                        itemHolder.bound = true
                                        val pageIndex = pageAnnotation.pageIndex
                                        val linkType = item.linkType
                                        val holderContentTextView = itemHolder.contentText
                                        val holderTitle = itemHolder.titleText
                                        val holderRefPageText = itemHolder.refPageText
                                        val holderMoveToSrcButton = itemHolder.moveToSourceButton
                                        val holderRefPageIcon = itemHolder.thumbnailView
                                        val holderItemView = itemHolder.container
                                        // The value taken from item.pageIndex is compared below
                                        // with AnnotationType values to pick image, textbox or
                                        // drawing rendering.
                                        val annotationType = item.pageIndex
                                        when (linkType) {
                                            // Labeled run block: return@bindReference leaves only
                                            // this block, so after it the holder still records
                                            // boundPosition and clickListener and gets its
                                            // selection state.
                                            AnnotationItem.LinkType.REFERENCE_SOURCE, AnnotationItem.LinkType.REFERENCE_DEST -> run bindReference@{
                                                // if annotationType is image
                                                if (annotationType == AnnotationType.imageFile.value) {
                                                    setMaskingLayout(itemHolder, true)
                                                } else if (annotationType == AnnotationType.textbox.value) {
                                                    setAnnotationLayout(itemHolder, true,false)
                                                }

                                                // The row names the far end of the link: a
                                                // destination item names its source, and a source
                                                // item names its destination. source ends up holding
                                                // that far end for the move button, and destination
                                                // holds this item's own end. The page number is
                                                // one-based and falls back to "p 1" when the end or
                                                // its index is null.
                                                val isDestination =
                                                    linkType == AnnotationItem.LinkType.REFERENCE_DEST
                                                val refString: String
                                                val refLinkTo: String
                                                val document = item.document
                                                val source: DestinationReference?
                                                val destination: DestinationReference?
                                                val pageNumString: Int
                                                if (isDestination) {
                                                    refString = DrawingResources.refFromTitle
                                                    val name = document?.getSource()?.name
                                                    refLinkTo = name ?: ""
                                                    pageNumString = (document?.getSource()?.pageIndex?: 0) + 1
                                                    source = document?.getSource()
                                                    destination = document?.getDestination()
                                                } else {
                                                    refString = DrawingResources.refToTitle
                                                    val name = document?.getDestination()?.name
                                                    refLinkTo = name ?: ""
                                                    pageNumString = (document?.getDestination()?.pageIndex?:0) + 1
                                                    source = document?.getDestination()
                                                    destination = document?.getSource()
                                                }

                                                holderTitle?.text = String.format("%s %s", refString, refLinkTo)
                                                holderRefPageText?.text = String.format("p %d", pageNumString)

                                                holderItemView?.setOnClickListener(
                                                    DispatchingClickListener(
                                                        this,
                                                        destination,
                                                        itemHolder,
                                                        1
                                                    )
                                                )
                                                holderItemView?.setOnClickListener(
                                                    ActionClickListener(
                                                        2,
                                                        this,
                                                        destination,
                                                        itemHolder
                                                    )
                                                )
                                                // The move button receives the far end of the link,
                                                // held in source.
                                                holderMoveToSrcButton?.setOnClickListener(
                                                    com.amplifyframework.devmenu.ScreenClickListener(
                                                        this,
                                                        11,
                                                        source
                                                    )
                                                )

                                                // The content preview always comes from the
                                                // destination end's uri, whichever side of the link
                                                // this item is.
                                                val uri = document?.getDestination()?.uri
                                                if (annotationType == AnnotationType.imageFile.value) {
                                                    // A single sink for every outcome below, including
                                                    // null to clear the preview.
                                                    val onSuccess: (Bitmap?) -> Unit = { bitmap ->
                                                        itemHolder.contentImage?.setImageBitmap(bitmap)
                                                    }
                                                    if (uri != null) {
                                                        // Decoded images are cached per uri in the shared
                                                        // ThumbnailCache, so binding the same link again
                                                        // skips the disk.
                                                        if (ThumbnailCache.bitmaps.containsKey(uri)) {
                                                            onSuccess(ThumbnailCache.bitmaps[uri])
                                                        } else {
                                                            val uriKeys = StoragePaths.parseBelvirixUri(
                                                                uri
                                                            ).second

                                                            // At least three keys are needed: key 0 becomes the
                                                            // folder under documentRootPath and key 2 the file
                                                            // name, so keys a, b, c give
                                                            // <root>/a/attachment/image/c. With fewer keys the
                                                            // preview is cleared.
                                                            if (uriKeys.size < 3) {
                                                                onSuccess(null)
                                                            } else {
                                                                // 파일 이름 구성
                                                                val imagePath =
                                                                    String.format(
                                                                        "%s/%s/%s",
                                                                        String.format(
                                                                            "%s/%s",
                                                                            StoragePaths.documentRootPath(),
                                                                            uriKeys.get(0)
                                                                        ),
                                                                        "attachment/image",
                                                                        uriKeys.get(2)
                                                                    )


                                                                // A path listed in ImageCache.pendingSaves is
                                                                // decoded off the main thread; any other path is
                                                                // decoded synchronously during the bind.
                                                                val isPending =
                                                                    ImageCache.pendingSaves.contains(imagePath)
                                                                if (isPending) {
                                                                    // the image is still being written, decode it in the background
                                                                    CoroutineScope(Dispatchers.IO).launch {
                                                                        val decoded = BitmapFactory.decodeFile(imagePath)
                                                                        // Back on the main thread, the result is cached if
                                                                        // non-null and applied only if the holder is still
                                                                        // bound to this position. boundPosition is assigned
                                                                        // later in this same bind, which finishes before
                                                                        // this posted block runs.
                                                                        withContext(Dispatchers.Main) {
                                                                            if (decoded != null) {
                                                                                ThumbnailCache.bitmaps[uri] = decoded
                                                                            }
                                                                            if (itemHolder.boundPosition == position) {
                                                                                onSuccess(decoded)
                                                                            }
                                                                        }
                                                                    }
                                                                } else {
                                                                    // A missing file gives null, and decodeFile also
                                                                    // returns null for data it cannot decode. Only
                                                                    // non-null bitmaps are cached, so a failed load is
                                                                    // tried again on the next bind.
                                                                    val decoded =
                                                                        if (androidx.activity.ActivityUtils.fileExists(
                                                                                imagePath
                                                                            )
                                                                        ) {
                                                                            BitmapFactory.decodeFile(
                                                                                imagePath
                                                                            )
                                                                        } else {
                                                                            null
                                                                        }
                                                                    if (decoded != null) {
                                                                        ThumbnailCache.bitmaps[uri] =
                                                                            decoded
                                                                        onSuccess(decoded)
                                                                    } else {
                                                                        onSuccess(null)
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        onSuccess(null)
                                                    }
                                                } else {
                                                    // Textbox preview: the text is looked up by uri in
                                                    // ThumbnailCache.texts, and on a miss the cache is
                                                    // filled from a texts file.
                                                    var thumbnailText: String?
                                                    if (uri != null) {
                                                        if (ThumbnailCache.texts.containsKey(
                                                                uri
                                                            )
                                                        ) {
                                                            thumbnailText =
                                                                ThumbnailCache.texts[uri]
                                                        } else {
                                                            val uriKeys = StoragePaths.parseBelvirixUri(
                                                                uri
                                                            ).second

                                                            if (uriKeys.size < 3) {
                                                                thumbnailText = null
                                                            } else {
                                                                // The path is <root>/key0/objects/key1.texts, so
                                                                // keys a, b, c read <root>/a/objects/b.texts.
                                                                val filename =
                                                                    String.format(
                                                                        "%s/%s/%s.%s",
                                                                        String.format(
                                                                            "%s/%s",
                                                                            StoragePaths.documentRootPath(),
                                                                            uriKeys.get(0)
                                                                        ),
                                                                        "objects",
                                                                        uriKeys.get(1),
                                                                        "texts"
                                                                    )
                                                                if (!androidx.activity.ActivityUtils.fileExists(
                                                                        filename
                                                                    )
                                                                ) {
                                                                    thumbnailText = null
                                                                } else {
                                                                    // The file holds a JSON array of TextBox, decoded
                                                                    // with the project's textbox type adapter. Any parse
                                                                    // error is printed and leaves the list empty, and
                                                                    // the reader is closed either way.
                                                                    val gson = GsonBuilder()
                                                                        .registerTypeAdapter(
                                                                            TextBox::class.java,
                                                                            JTextboxTypeAdapterForSerialize()
                                                                        ).create()

                                                                    val listType =
                                                                        Array<TextBox>::class.java
                                                                    val reader: Reader = FileReader(filename)
                                                                    var texts =
                                                                        listOf<TextBox>()
                                                                    try {
                                                                        texts = gson.fromJson(
                                                                            reader, listType
                                                                        ).toList()
                                                                    } catch (e: Exception) {
                                                                        e.printStackTrace()
                                                                    } finally {
                                                                        reader.close()
                                                                    }

                                                                    // Each box in the file is cached under a uri built
                                                                    // from keys 0 and 1 with the box's own key in place
                                                                    // of key 2, so one read serves all later rows that
                                                                    // point into the same file. A hit needs the item's
                                                                    // uri to follow this same scheme.
                                                                    val uriTemplate =
                                                                        mutableListOf(
                                                                            uriKeys.get(0),
                                                                            uriKeys.get(1),
                                                                            uriKeys.get(
                                                                                2
                                                                            )
                                                                        )
                                                                    for (text in texts) {
                                                                        val imageKey =
                                                                            text.key
                                                                        uriTemplate[2] =
                                                                            imageKey
                                                                        ThumbnailCache.texts[String.format(
                                                                            "%s://%s/%s",
                                                                            "belvirixRD",
                                                                            "belvirix",
                                                                            uriTemplate.joinToString("/")
                                                                        )] =
                                                                            text.text
                                                                    }

                                                                    if (ThumbnailCache.texts.containsKey(uri)) {
                                                                        thumbnailText =
                                                                            ThumbnailCache.texts[uri]
                                                                    } else {
                                                                        thumbnailText = null
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        thumbnailText = null
                                                    }


                                                    // Without text, the page thumbnail is cleared and
                                                    // its key emptied, and the labeled return skips the
                                                    // thumbnail request below.
                                                    if (thumbnailText == null) {
                                                        holderRefPageIcon?.setImageBitmap(null)
                                                        holderRefPageIcon?.thumbnailPageKey = ""
                                                        return@bindReference
                                                    }

                                                    holderContentTextView?.text =
                                                        thumbnailText
                                                }
                                                // The page thumbnail shows the far end: the
                                                // destination uri for a source item and the source
                                                // uri for a destination item. The image is cleared
                                                // first so a recycled holder does not show the
                                                // previous row's page while the request is pending.
                                                val noteBelvirixUri =
                                                    if (linkType == AnnotationItem.LinkType.REFERENCE_SOURCE) document?.getDestination()?.uri else document?.getSource()?.uri
                                                holderRefPageIcon?.setImageBitmap(null)
                                                if (noteBelvirixUri != null && holderRefPageIcon != null) {
                                                    val uriKeys = StoragePaths.parseBelvirixUri(
                                                        noteBelvirixUri
                                                    ).second

                                                    // Key 0 is passed as the document id and key 1 as
                                                    // the page key. The view is tagged with that page
                                                    // key before BitmapCache.requestThumbnail, and
                                                    // AnnotationThumbnailListener receives the holder,
                                                    // both keys and this adapter.
                                                    if (uriKeys.size >= 2) {
                                                        val documentId = uriKeys.get(0)
                                                        val belvirixPageKey =
                                                            uriKeys.get(1)
                                                        holderRefPageIcon.thumbnailPageKey = (
                                                            belvirixPageKey
                                                        )
                                                        BitmapCache.requestThumbnail(
                                                            documentId,
                                                            belvirixPageKey,
                                                            holderRefPageIcon,
                                                            AnnotationThumbnailListener(
                                                                itemHolder, belvirixPageKey, documentId,
                                                                this
                                                            )
                                                        )
                                                    }
                                                }
                                            }

                                            // Unlinked items: the item is resolved to its
                                            // annotation object, and the row's look depends on
                                            // that object's class, or on the annotation type for
                                            // drawings.
                                            AnnotationItem.LinkType.NONE -> {
                                                val shape = getDataSource()?.findLinkedAnnotation(pageKey, item)
                                                val currentContents = shape as? InkAnnotation
                                                // The reset clears fields left over from another row
                                                // type; each branch below then sets visibility for
                                                // its own type.
                                                setAnnotationLayout(itemHolder, false, false)
                                                val mainIcon = itemHolder.mainIcon
                                                val contentImageView = itemHolder.contentImage
                                                val contentText = itemHolder.contentText
                                                val holderMaskingContentText = itemHolder.maskingContentText
                                                val refIcon = itemHolder.refIcon
                                                if (currentContents != null) {
                                                    holderRefPageText?.visibility = View.GONE
                                                    holderMoveToSrcButton?.visibility = View.GONE
                                                    refIcon?.visibility = View.GONE
                                                    holderRefPageIcon?.visibility = View.GONE
                                                    contentImageView?.visibility = View.GONE

                                                    holderMaskingContentText?.visibility = View.GONE
                                                    mainIcon?.visibility = View.VISIBLE
                                                    contentText?.visibility = View.VISIBLE
                                                    contentText?.textSize = 12.0f
                                                    contentText?.setLineSpacing( 0.0f, 1.1f)
                                                    contentText?.setTextColor(ContextCompat.getColor(context,R.color.color_writing_sidemenu_anno_item_content_text))
                                                    contentText?.text = currentContents.text

                                                    // The icon is a 26 dp square centered in its
                                                    // outline.
                                                    val portraitIconWidthPadding = ViewUtils.dpToPx(context,26).toInt()
                                                    val layoutParams = RelativeLayout.LayoutParams(portraitIconWidthPadding,portraitIconWidthPadding)
                                                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
                                                    mainIcon?.layoutParams = layoutParams

                                                    // isHighlighter2 chooses between the highlight look
                                                    // and the underline look.
                                                    if (currentContents.isHighlighter2()) {
                                                        holderTitle?.text = DrawingResources.highlightTitle
                                                        if (mainIcon != null) {
                                                            val strokeColor = currentContents.strokeColor
                                                            val highlightMask = DrawingResources.smallHighlightMask
                                                            val highlightBitmap = if (highlightMask != null) {
                                                                // fill with the stroke color and cut it out with the mask's alpha
                                                                val colorBitmap = Bitmap.createBitmap(
                                                                    highlightMask.width,
                                                                    highlightMask.height,
                                                                    Bitmap.Config.ARGB_8888
                                                                )
                                                                val colorCanvas = Canvas(colorBitmap)
                                                                val paint = Paint()
                                                                colorCanvas.drawColor(ViewMetrics.blendWithWhite(strokeColor))
                                                                val resultBitmap = Bitmap.createBitmap(
                                                                    highlightMask.width,
                                                                    highlightMask.height,
                                                                    Bitmap.Config.ARGB_8888
                                                                )
                                                                val resultCanvas = Canvas(resultBitmap)
                                                                paint.isAntiAlias = true
                                                                resultCanvas.drawBitmap(colorBitmap, 0f, 0f, paint)
                                                                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
                                                                resultCanvas.drawBitmap(highlightMask, 0f, 0f, paint)
                                                                paint.xfermode = null
                                                                resultBitmap
                                                            } else {
                                                                null
                                                            }
                                                            mainIcon.setImageBitmap(highlightBitmap)
                                                        }
                                                    } else {
                                                        // underline
                                                        holderTitle?.text = DrawingResources.underlineTitle
                                                        if (mainIcon != null) {
                                                            val strokeColor = currentContents.strokeColor
                                                            val underlineMask = DrawingResources.smallUnderlineMask
                                                            val underlineTexture = DrawingResources.smallUnderlineTexture
                                                            // The underline icon needs both small resources; if
                                                            // either is null, the icon is cleared.
                                                            val underlineBitmap = if (underlineMask != null && underlineTexture != null) {
                                                                DrawingResources.createMaskedContentBitmap(strokeColor, underlineMask, underlineTexture)
                                                            } else {
                                                                null
                                                            }
                                                            mainIcon.setImageBitmap(underlineBitmap)
                                                        }
                                                    }
                                                    // Highlight rows pass the ink annotation itself and
                                                    // the row position to their click listener.
                                                    holderItemView?.setOnClickListener(
                                                        AnnotationHighlightClickListener(
                                                            this,
                                                            pageIndex,
                                                            currentContents,
                                                            itemHolder,
                                                            position
                                                        )
                                                    )
                                                } else {
                                                    // Ball-pen strokes, highlighter strokes and shapes
                                                    // all share one generic drawing icon and title, with
                                                    // no text preview.
                                                    if (annotationType == AnnotationType.drawingBallPen.value ||
                                                        annotationType == AnnotationType.drawingHighlighter.value ||
                                                        annotationType == AnnotationType.shape.value
                                                    ) {
                                                        holderRefPageText?.visibility = View.GONE
                                                        holderMoveToSrcButton?.visibility = View.GONE
                                                        refIcon?.visibility = View.GONE
                                                        holderRefPageIcon?.visibility = View.GONE
                                                        contentImageView?.visibility = View.GONE

                                                        contentText?.visibility = View.GONE
                                                        holderMaskingContentText?.visibility = View.GONE
                                                        mainIcon?.visibility = View.VISIBLE

                                                        val portraitIconWidthPadding = ViewUtils.dpToPx(context,26).toInt()
                                                        val layoutParams = RelativeLayout.LayoutParams(portraitIconWidthPadding,portraitIconWidthPadding)
                                                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
                                                        mainIcon?.layoutParams = layoutParams

                                                        holderTitle?.text = DrawingResources.drawingsTitle
                                                        mainIcon?.setImageBitmap(DrawingResources.sideMenuDrawingLineBitmap)
                                                        holderItemView?.setOnClickListener(
                                                            AnnotationItemClickListener(
                                                                this,
                                                                pageIndex,
                                                                itemHolder,
                                                                position
                                                            )
                                                        )
                                                        holderItemView?.setOnClickListener(
                                                            AnnotationHyperLinkClickListener(
                                                                this,
                                                                item,
                                                                pageIndex,
                                                                itemHolder,
                                                                position,
                                                                1
                                                            )
                                                        )
                                                    } else {
                                                        // The remaining types are chosen by the annotation's
                                                        // class. A class not listed here leaves the row as
                                                        // the earlier reset left it, with only the click
                                                        // listener set below.
                                                        if (shape is CroppedImageObject) {
                                                            val inkInfoAnnotation =
                                                                shape


                                                            // Arguments mean the image layout without reference
                                                            // widgets: the content image is visible and the text
                                                            // is hidden.
                                                            setMaskingLayout(itemHolder, false)

                                                            mainIcon?.setImageBitmap(DrawingResources.sideMenuImageSmallBitmap)
                                                            holderTitle?.text = DrawingResources.imageTitle

                                                            try {
                                                                var documentId = getDataSource()?.getDocumentId()
                                                                if (documentId == null) {
                                                                    documentId = ""
                                                                }

                                                                // Cropped images come from the cropped record's
                                                                // bitmap and others from the full image by key.
                                                                // Either may be null, which leaves the preview as
                                                                // setMaskingLayout cleared it.
                                                                var bitmap: Bitmap? = if (inkInfoAnnotation.isCropped()) {
                                                                    ImageCache.getCroppedRecord(
                                                                        documentId,
                                                                        inkInfoAnnotation
                                                                    )?.croppedBitmap
                                                                } else {
                                                                    ImageCache.loadBitmap(
                                                                        documentId,
                                                                        inkInfoAnnotation.imageKey
                                                                    )
                                                                }

                                                                // A recycled bitmap cannot be drawn, so it is
                                                                // skipped as if absent.
                                                                if (bitmap != null && !bitmap.isRecycled && contentImageView != null) {
                                                                    // getRotation is treated as radians, so π/2 gives 90
                                                                    // degrees. createBitmap with the rotation matrix
                                                                    // returns a new, filtered bitmap sized to the
                                                                    // rotated bounds; a zero angle shows the cached
                                                                    // bitmap unchanged.
                                                                    val rotationDegrees =
                                                                        ((inkInfoAnnotation.getRotation() / 3.141592653589793) * 180.0).toFloat()
                                                                    if (rotationDegrees != 0.0f) {
                                                                        val rotationMatrix = Matrix().apply {
                                                                            postRotate(rotationDegrees)
                                                                        }
                                                                        bitmap = Bitmap.createBitmap(
                                                                            bitmap, 0, 0,
                                                                            bitmap.width, bitmap.height,
                                                                            rotationMatrix, true
                                                                        )
                                                                    }

                                                                    contentImageView.setImageBitmap(bitmap)
                                                                }
                                                            } catch (e: Exception) {
                                                                e.printStackTrace()
                                                            }
                                                        } else if (shape is TextBox) {
                                                            val textBoxAnnotationInfo =
                                                                shape

                                                            // Text-style layout without reference widgets; the
                                                            // box's text fills the content line.
                                                            setAnnotationLayout(itemHolder, false,false)
                                                            mainIcon?.setImageBitmap(DrawingResources.sideMenuTextSmallBitmap)
                                                            holderTitle?.text = DrawingResources.textTitle
                                                            contentText?.text =
                                                                textBoxAnnotationInfo.text
                                                        } else if (shape is ShapeInformation) {

                                                            // Same masking look as in the filter layout, with
                                                            // the title written to maskingTitleText.
                                                            setAnnotationLayout(itemHolder, false,true)

                                                            mainIcon?.setImageBitmap(DrawingResources.createBlendMaskBitmap(shape.strokeColor))
                                                            itemHolder.maskingTitleText?.text = DrawingResources.drawingMaskingTitle

                                                            updateScoreText(shape.correct,shape.wrong,null,itemHolder)
                                                        } else if (shape is QuizAnnotation) {
                                                            setAnnotationLayout(itemHolder, false,true)
                                                            if (mainIcon != null) {
                                                                val strokeColor = shape.strokeColor
                                                                val maskingTexture = DrawingResources.smallMaskingTexture
                                                                val maskingMask = DrawingResources.smallMaskingMask
                                                                // As in the filter layout, the icon is cleared when
                                                                // either small masking resource is null.
                                                                val quizBitmap = if (maskingTexture != null && maskingMask != null) {
                                                                    DrawingResources.createTexturedMaskBitmap(strokeColor, maskingTexture, maskingMask)
                                                                } else {
                                                                    null
                                                                }
                                                                mainIcon.setImageBitmap(quizBitmap)
                                                            }
                                                            val gestureText = shape.text
                                                            val markedText = SpannableString(gestureText).apply {
                                                                setSpan(StyleSpan(Typeface.BOLD), 0, shape.text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                                            }
                                                            itemHolder.maskingTitleText?.text = DrawingResources.gestureMaskingTitle

                                                            updateScoreText(shape.correctCount,shape.wrongCount,gestureText,itemHolder)
                                                        } else if (shape is StickyNote) {
                                                            // Sticky notes use the text layout with their own
                                                            // icon, title and note text.
                                                            setAnnotationLayout(itemHolder, false,false)
                                                            mainIcon?.setImageBitmap(DrawingResources.sideMenuStickyNoteSmallBitmap)
                                                            holderTitle?.text = DrawingResources.stickyNoteTitle
                                                            contentText?.text =  shape.text
                                                        }

                                                        // Every unlinked row here that is not a drawing or
                                                        // ink annotation gets this listener, whichever class
                                                        // matched above, including none.
                                                        holderItemView?.setOnClickListener(
                                                            AnnotationHyperLinkActionListener(
                                                                this,
                                                                item,
                                                                pageIndex,
                                                                itemHolder,
                                                                position
                                                            )
                                                        )
                                                    }
                                                }
                                            }
                                            else -> {}
                                        }
                                        // Set after the branches, so every item bind, including
                                        // the reference block's early return, records its position
                                        // and the current long-click listener.
                                        itemHolder.boundPosition = position
                                        itemHolder.clickListener = longClickListener
                                        // The page layout matches the selection against the flat
                                        // row position.
                                        if (selectedPosition == position) {
                                            markSelected(itemHolder)
                                        } else {
                                            itemHolder.container?.setSelected(false)
                                        }
                                    }
                                    // An item position whose holder is not an AnnotationViewHolder
                                    // returns without binding anything.
                                    return
                                }
                                // Moves past this page's header and items to the next page's
                                // header row.
                                i += pi + 1
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same lookup as findAnnotationPosition.
     */
    fun findPositionByKey(key: String): Int = findAnnotationPosition(key)

    /** The annotation shown in the row at [position], or null for a header row. */
    fun getMaskingAnnotation(position: Int): TypedAnnotation? = getAnnotationAt(position)

    /**
     * Linear search over all rows in which each step reruns the page walk in getAnnotationAt, so
     * the cost grows with rows times pages. Header rows give null and never match. Returns -1 when
     * no row's annotation has the key.
     */
    fun findAnnotationPosition(annoId: String): Int {
        for (i in 0 until itemCount) {
            val anno = getAnnotationAt(i)
            if (annoId == anno?.key) {
                return i
            }
        }
        return -1
    }

    /**
     * Works in masking-filter mode only: maps a row position, with row 0 as the filter header, to
     * the collected entry at position - 1, resolved to its annotation and paired with its page
     * key. Returns null for row 0, positions past the collection, an unknown masking key, or any
     * other mode; the annotation in the pair may itself be null.
     */
    fun getPageKeyedItem(pageKeyString:Int): Pair<TypedAnnotation?,String>?{
        if (ConfigManager.toolType == AnnotationTool.MASKING && PrivacyLevel.PAGE != ConfigManager.strokeMode) {
            val annotations = getDataSource()?.collectAnnotations()
            if (annotations != null) {
                if (pageKeyString > 0) {
                    if (annotations.size > pageKeyString - 1) {
                        val pageLinkedItemAt = annotations[pageKeyString - 1]
                        val item =
                            pageLinkedItemAt.pageSection.findItemByKey(pageLinkedItemAt.maskingKey)
                        if (item == null) {
                            return null
                        }
                        val pageKey = pageLinkedItemAt.pageSection.pageKey
                        val annotation = getDataSource()?.findLinkedAnnotation(pageKey, item)
                        return Pair(annotation,pageKey)
                    }
                }
            }
        }
        return null
    }

    /** The masking row at [position] with its page key; see [getPageKeyedItem]. */
    fun getMaskingPair(position: Int): Pair<TypedAnnotation?, String>? = getPageKeyedItem(position)

    fun getAnnotationItem(position: Int): AnnotationItem? = getHyperLinkedItemAt(position)

    /**
     * Raw AnnotationItem for a row. In masking-filter mode a valid row is served from the
     * collection. When there is no collection or the index is out of range, it falls through to
     * the page walk, where header rows return null.
     */
    fun getHyperLinkedItemAt(index: Int): AnnotationItem? {
        if (ConfigManager.toolType == AnnotationTool.MASKING && PrivacyLevel.PAGE != ConfigManager.strokeMode) {
            val annotations = getDataSource()?.collectAnnotations()
            if (annotations != null) {
                if (index > 0) {
                    if (annotations.size > index - 1) {
                        val pageLinkedItemAt = annotations.get(index - 1)
                        return pageLinkedItemAt.pageSection
                            .findItemByKey(pageLinkedItemAt.maskingKey)
                    }
                }
            }
        }

        val dataSouce = getDataSource()
        if (dataSouce != null) {
            var totalSize = 0
            val list: List<AnnotationPage?>? = dataSouce.pageAnnotations
            if (list != null) {
                for (pageAnnotation in list) {
                    if (pageAnnotation != null) {
                        val i: Int = pageAnnotation.countItems(ConfigManager.toolType)
                        if (i > 0) {
                            if (totalSize == index) {
                                return null
                            } else if (i + totalSize + 1 > index) {
                                val item = pageAnnotation.getItem(
                                    index - totalSize - 1,
                                    ConfigManager.toolType
                                )
                                if (item != null) {
                                    return item
                                }
                            } else {
                                totalSize += i + 1
                            }
                        }
                    }
                }
            }
        }
        return null
    }



    /**
     * Resets an item holder to a text-style row before a branch fills it: clears title, text and
     * icon, hides the image and masking text, and restores the content text style. isReference
     * shows the link widgets (thumbnail, reference icon, move button, page text) in place of the
     * bordered main icon, and isMaskHide swaps the annotation container for the masking score
     * container.
     */
    fun setAnnotationLayout(holder: AnnotationViewHolder?, isReference:Boolean = false,isMaskHide:Boolean=false) {
        holder?.titleText?.text = ""
        holder?.contentText?.text = ""
        holder?.mainIcon?.setImageBitmap(null)
        holder?.contentImage?.visibility = View.GONE
        holder?.contentText?.visibility = View.VISIBLE
        holder?.maskingContentText?.visibility = View.GONE
        holder?.contentText?.textSize = 12.0f
        // Line spacing here is 1.0; ink rows and the score block set 1.1 after this call.
        holder?.contentText?.setLineSpacing( 0.0f, 1.0f)
        holder?.contentText?.setTextColor(ContextCompat.getColor(context,R.color.color_writing_sidemenu_anno_item_content_text))

        val holderRefPageText = holder?.refPageText
        val holderMoveToSrcButton = holder?.moveToSourceButton
        val holderRefPageIcon = holder?.thumbnailView
        val iconOutliner = holder?.iconOutliner
        val refIcon = holder?.refIcon

        if (isReference) {
            holder?.mainIcon?.visibility = View.GONE
            holderRefPageIcon?.visibility = View.VISIBLE
            iconOutliner?.background = null
            refIcon?.visibility = View.VISIBLE
            holderMoveToSrcButton?.visibility = View.VISIBLE
            holderRefPageText?.visibility = View.VISIBLE
            refIcon?.setImageBitmap(DrawingResources.sideMenuRefTextSmallBitmap)
        }else{
            holder?.mainIcon?.visibility = View.VISIBLE

            val  styledAttributesCompatDrawable = ContextCompat.getDrawable(
                context,
                R.drawable.anno_bordered_outline_rect
            )
            iconOutliner?.background = styledAttributesCompatDrawable
            holderRefPageIcon?.visibility = View.GONE
            holderMoveToSrcButton?.visibility = View.GONE
            holderRefPageText?.visibility = View.GONE
            refIcon?.visibility = View.GONE
        }



        if (isMaskHide) {
            holder?.maskingContainer?.visibility = View.VISIBLE
            holder?.annotationContainer?.visibility = View.GONE
        }else{
            holder?.maskingContainer?.visibility = View.GONE
            holder?.annotationContainer?.visibility = View.VISIBLE
        }
    }
    /**
     * Image-style counterpart of setAnnotationLayout: the content image is shown and cleared, the
     * text is hidden, and the annotation container is always shown, never the masking one. With
     * isReference, the reference icon uses the small image bitmap.
     */
    fun setMaskingLayout(holder: AnnotationViewHolder?,isReference:Boolean = false) {
        holder?.titleText?.text = ""
        holder?.contentImage?.setImageBitmap(null)
        holder?.mainIcon?.setImageBitmap(null)
        holder?.contentImage?.visibility = View.VISIBLE
        holder?.contentText?.visibility = View.GONE
        holder?.maskingContentText?.visibility = View.GONE

        val holderRefPageText = holder?.refPageText
        val holderMoveToSrcButton = holder?.moveToSourceButton
        val holderRefPageIcon = holder?.thumbnailView
        val iconOutliner = holder?.iconOutliner
        val refIcon = holder?.refIcon

        if (isReference) {
            holder?.mainIcon?.visibility = View.GONE

            iconOutliner?.background = null
            holderRefPageIcon?.visibility = View.VISIBLE
            holderMoveToSrcButton?.visibility = View.VISIBLE
            holderRefPageText?.visibility = View.VISIBLE

            refIcon?.visibility = View.VISIBLE
            refIcon?.setImageBitmap(DrawingResources.sideMenuImageSmallBitmap)
        }else{
            holder?.mainIcon?.visibility = View.VISIBLE

            val  styledAttributesCompatDrawable = ContextCompat.getDrawable(
                context,
                R.drawable.anno_bordered_outline_rect
            )
            iconOutliner?.background = styledAttributesCompatDrawable
            holderMoveToSrcButton?.visibility = View.GONE
            holderRefPageIcon?.visibility = View.GONE
            holderRefPageText?.visibility = View.GONE

            refIcon?.visibility = View.GONE
        }

        holder?.maskingContainer?.visibility = View.GONE
        holder?.annotationContainer?.visibility = View.VISIBLE
    }
    /**
     * Moves the selected state from the previously remembered container to this holder's
     * container. It does not change selectedPosition; onBindViewHolder calls it only for the row
     * that matches that value.
     */
    fun markSelected(holder: AnnotationViewHolder) {
        val lastSelected: LinearLayout? = selectedView
        if (lastSelected != null) {
            lastSelected.setSelected(false)
        }
        holder.container?.setSelected(true)


        selectedView = holder.container
    }

    fun selectHolder(holder: AnnotationViewHolder) = markSelected(holder)

    /** The list showing this adapter; long presses on rows go to it, which starts the drag. */
    fun setRecyclerView(recyclerView: AnnotationRecycleView?) {
        // Passing null clears the adapter's listener, but holders keep the old one until they are
        // bound again.
        longClickListener = recyclerView
    }

    /**
     * Maps a stroke-mode int to the filter button label; PAGE and any unrecognised value share the
     * page label.
     */
    fun setFilterTitle(i: Int, sectionViewHolder: SectionViewHolder) {
        val defaultFilterStirng = if(i == PrivacyLevel.PAGE.value){
            R.string.masking_filter_page
        }else if(i == PrivacyLevel.HIGH.value){
            R.string.masking_filter_scorehigh
        }else if(i == PrivacyLevel.LOW.value){
            R.string.masking_filter_scorelow
        }else{
            R.string.masking_filter_page
        }
        sectionViewHolder.maskingFilterButton?.setText(context.getString(defaultFilterStirng))

    }
}
