/*
 * Shows the search hits held in SearchCache as a grid of page cards, and moves the writing view to
 * a hit when one is selected. Each row position is resolved through SearchCache.findResult, which
 * gives a page index paired with a hit. Binding fills in the page title, the preview text with the
 * keyword emphasized, and the page thumbnail, and attaches a SearchResultClickListener that holds
 * this adapter and the position. selectPage marks the selection on visible rows and reports it to
 * the listener and SearchCache. For a PDF text hit it scrolls to the hit and blinks its
 * rectangles; for a text box hit it focuses the annotation in the host WritingViewActivity.
 */
package app.search.tasks

import android.content.Context
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvirix.androidpdfium.TransformationHelper
import com.belvirix.androidpdfium.util.Rect
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.writingView.belradex.navgations.AnnotatedThumbnailImageView
import app.control.DrawingResources
import app.document.core.SearchCache
import app.document.core.HighlightItem.ItemType as SearchItemType
import app.drawing.model.AnnotationType
import app.pdf.settings.AppConfig
import app.braronor.callbacks.SearchResultClickListener
import app.writing.callbacks.PdfViewRefreshRunnable
import writing.blink.BlinkHighlight
import searchpanel.SearchCallbacks as SearchListener
import java.util.Locale

/**
 * layoutManager must be the manager of the RecyclerView this adapter feeds, because selectPage
 * looks up the row views on screen through it.
 */
class SearchState(
    val context: Context,
    val layoutManager: GridLayoutManager,
    val listener: SearchListener
) : RecyclerView.Adapter<SearchState.SearchResultViewHolder>() {

    /**
     * -1 means no row is selected; the private setter leaves selectPage and selectedIndex as the
     * only writers.
     */
    var selectedPosition: Int = -1
        private set
    /**
     * Compared with each preview without regard to case; when empty, binding uses the fallback
     * described below.
     */
    var searchKeyword: String = ""

    /** The selection and keyword under the names the search tasks use. */
    var selectedIndex: Int
        get() = selectedPosition
        set(value) { selectedPosition = value }
    var keyword: String
        get() = searchKeyword
        set(value) { searchKeyword = value }

    /**
     * Selects a row, then navigates to its hit. Visible rows have their container selection
     * toggled in place, and the previous row is rebound so its emphasis colour is redrawn.
     */
    fun selectPage(position: Int) {
        val previousPosition = selectedPosition
        val hasChanged = previousPosition != position
        selectedPosition = position

        val start = layoutManager.findFirstVisibleItemPosition()
        val end = layoutManager.findLastVisibleItemPosition()

        // When no rows are visible, the listener and SearchCache.currentPageIndex are not updated,
        // but the navigation below still runs.
        if (start != RecyclerView.NO_POSITION && end != RecyclerView.NO_POSITION) {
            for (i in start..end) {
                // Skips positions past the end of the result list.
                if (i >= 0 && i < SearchCache.totalResultCount()) {
                    val itemView = layoutManager.findViewByPosition(i)
                    val itemContainer = itemView?.findViewById<View?>(R.id.id_item_container)
                    itemContainer?.isSelected = (selectedPosition == i)
                }
            }

            // Selecting the same position again skips the notify and the callback, but it still
            // navigates.
            if (hasChanged) {
                notifyItemChanged(previousPosition)

                val searchPanel = this.listener
                searchPanel?.onPageSelected(position)

                SearchCache.currentPageIndex = position
            }
        }

        // This is null when the context is not a WritingViewActivity; both navigation branches
        // then do nothing.
        val activity = context as? WritingViewActivity
        val docKey = SearchCache.currentDocument?.docKey ?: return

        // first is the zero-based page index and second is the hit; a missing value of either ends
        // the method here.
        val matchResult =
            SearchCache.findResult(position) ?: return
        val pageIndex = matchResult.first
        val singleResult =
            matchResult.second ?: return

        when (singleResult.itemType) {
            SearchItemType.PDFTEXT -> {
                val searchResult =
                    singleResult.searchResult ?: return

                if (activity != null) {
                    val allRect = searchResult.selection

                    val writingFragment = activity.writingFragment
                    if (writingFragment != null) {
                        val cur = writingFragment.pdfView
                        // Navigates only when the PDF view shows the document the search ran on.
                        if (docKey == cur?.curDocumentKey) {
                            val pageActionBounds: RectF? = cur?.getPageBounds(pageIndex)
                            val pageInfo =
                                cur?.pdfDocumentItem?.getPagePointer(pageIndex)?.pageInfo

                            val allPageBounds = ArrayList<RectF>()
                            var resultRect: RectF? = null
                            var blinkHighlightPath: BlinkHighlight? = null

                            if (pageInfo != null && pageActionBounds != null) {
                                // Each PDF rect is mapped to view coordinates relative to the
                                // page's own size and merged into resultRect. An offset copy in
                                // the coordinates of the whole view goes to BlinkHighlight. For
                                // example, page bounds at left 40, top 1200 and a mapped rect
                                // (10,20,110,40) give resultRect (10,20,110,40) and a blink rect
                                // (50,1220,150,1240).
                                for (singleRect in allRect) {
                                    val pageBoundRect: Rect = TransformationHelper.convertPDFRectToViewRect(
                                        singleRect, pageInfo,
                                        Rect(
                                            0f, 0f, pageActionBounds.width(),
                                            pageActionBounds.height()
                                        )
                                    ) ?: Rect(0f, 0f, 0f, 0f)
                                    val viewSelectionRect = RectF(
                                        pageBoundRect.left, pageBoundRect.top,
                                        pageBoundRect.right, pageBoundRect.bottom
                                    )
                                    // The first rect seeds the bounding box of the hit, and later
                                    // rects widen it with union.
                                    if (resultRect == null) {
                                        resultRect = RectF(
                                            viewSelectionRect.left, viewSelectionRect.top,
                                            viewSelectionRect.right, viewSelectionRect.bottom
                                        )
                                    } else {
                                        resultRect.union(viewSelectionRect)
                                    }

                                    val pageBoundRect2 = RectF(viewSelectionRect)
                                    pageBoundRect2.offset(
                                        pageActionBounds.left,
                                        pageActionBounds.top
                                    )
                                    allPageBounds.add(pageBoundRect2)
                                }

                                blinkHighlightPath =
                                    BlinkHighlight(writingFragment.pdfView, allPageBounds)
                            }

                            writingFragment.recordPageAction(pageIndex)

                            val pdfView = writingFragment.pdfView
                            if (pdfView != null) {
                                // resultRect stays null when the page info or bounds are missing
                                // or the hit has no rects; the view then only scrolls to the page.
                                if (resultRect != null) {
                                    pdfView.highlightSearchResult(pageIndex,
                                        resultRect, true, blinkHighlightPath)
                                } else {
                                    pdfView.scrollToPage(pageIndex, true)
                                }
                                // The refresh is posted to the view's queue, so it runs after this
                                // call returns.
                                pdfView.dragging = true
                                pdfView.post(PdfViewRefreshRunnable(pdfView, 1))
                            }
                        }
                    }
                }
            }

            // A text box hit needs an owner with an annotation key; without one nothing happens.
            SearchItemType.TEXTBOX -> {
                val owner = singleResult.hitOwner ?: return
                val key = owner.annotationKey ?: return
                if (activity != null) {
                    activity.focusAnnotation(
                        false,
                        docKey,
                        pageIndex,
                        key,
                        AnnotationType.textbox.value
                    )
                }
            }

            else -> Unit
        }
    }

    /**
     * The count is read from SearchCache on every call, so it follows the cache's current
     * contents.
     */
    override fun getItemCount(): Int {
        return SearchCache.totalResultCount()
    }

    override fun onBindViewHolder(holder: SearchResultViewHolder, position: Int) {
        // Only grid holders are bound; any other holder is left untouched.
        val searchResultViewHolder = holder as? GridItemViewHolder ?: return
        val itemContainer = searchResultViewHolder.itemContainer
        itemContainer?.isSelected = (selectedPosition == position)

        val pair = SearchCache.findResult(position) ?: return
        val singleResult = pair.second ?: return
        val pageIndex = pair.first

        val pageNumberTextView = searchResultViewHolder.titleView
        if (pageNumberTextView != null) {
            // The page index is zero-based, so index 4 is shown as page 5.
            val pageTitle = String.format(
                DrawingResources.searchResultPageTitleFormat,
                (pageIndex + 1))
            pageNumberTextView.text = pageTitle
        }

        // The preview comes from the PDF result or from the text box owner, depending on the hit
        // type; a missing preview becomes an empty string.
        val contentsString = String.format("%s", when (singleResult.itemType) {
            SearchItemType.PDFTEXT -> singleResult.searchResult?.previewText
            SearchItemType.TEXTBOX -> singleResult.hitOwner?.previewText
        } ?: "")

        // The emphasis colour depends on the row view's own selected state, not on the container
        // flag set above.
        val isSelected = searchResultViewHolder.itemView.isSelected
        val spannableString = SpannableString(contentsString)
        // Falls back to the shared keyword when this adapter has none of its own
        val searchKeyword = if (this.searchKeyword.isNotEmpty()) this.searchKeyword
        else AppConfig.currentPath
        // Only the first match is marked, and both strings are lowercased with Locale.ROOT. For
        // example, preview "Total Sum" with keyword "sum" gives start 6 and end 9, so the spans
        // cover "Sum".
        try {
            val matchLocale = Locale.ROOT
            val sourceString = contentsString.lowercase(matchLocale)
            val queryString = searchKeyword.lowercase(matchLocale)
            val startIndex = sourceString.indexOf(queryString)
            val endIndex = startIndex + searchKeyword.length
            val spanColor = context.resources.getColor(R.color.color_sidesearch_highlight_text, null)
            val spanHighlightColor = if (isSelected) {
                context.resources.getColor(R.color.colorEmpasisSearchResultStroke, null)
            } else {
                spanColor
            }
            // With no match the text is shown without spans.
            if (startIndex >= 0) {
                spannableString.setSpan(
                    BackgroundColorSpan(spanHighlightColor), startIndex,
                    endIndex,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannableString.setSpan(
                    StyleSpan(Typeface.BOLD), startIndex,
                    endIndex,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            val contentTextView = searchResultViewHolder.contentsView
            if (contentTextView != null) {
                contentTextView.text = spannableString
            }
        } catch (exception: IndexOutOfBoundsException) {
            exception.printStackTrace()
            searchResultViewHolder.contentsView?.text = contentsString
        }

        // A new listener is created on each bind, so a recycled view always carries its current
        // position.
        searchResultViewHolder.itemView.setOnClickListener(
            SearchResultClickListener(
                searchResultViewHolder, this, position, 1))

        val thumbnailImageView = searchResultViewHolder.thumbnailView
        // The image is cleared first, so a recycled row never shows the previous page's thumbnail,
        // even when the lookups below return early.
        thumbnailImageView?.setImageBitmap(null)
        val docKey = SearchCache.currentDocument?.docKey ?: return
        val pageKey =
            SearchCache.findResult(position)?.let { SearchCache.currentDocument?.getPageKey(it.first) } ?: return
        val pageSize = SearchCache.findResult(position)?.let { SearchCache.currentDocument?.getPageSize(it.first) }

        // The thumbnail is requested only when the page size is known; the key and size are set
        // before the load call.
        if (pageSize != null) {
            thumbnailImageView?.thumbnailPageKey = pageKey
            thumbnailImageView?.setPageSize(com.belvirix.androidpdfium.util.Size(pageSize.width, pageSize.height))
            thumbnailImageView?.loadThumbnail(docKey, pageKey)
        }
    }

    /**
     * Every row uses the grid layout, and viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchResultViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.sidemenu_searchresult_griditem_layout,
                parent, false)
        return GridItemViewHolder(view)
    }

    open class SearchResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Views are looked up once per holder. The safe casts leave a field null when the id is
     * missing or the view has a different type, so binding checks each one.
     */
    class GridItemViewHolder(itemView: View) : SearchResultViewHolder(itemView) {
        val itemContainer: View? = itemView.findViewById(R.id.id_item_container)
        val thumbnailView: AnnotatedThumbnailImageView? =
            itemView.findViewById<View?>(R.id.id_page_thumb_imgview) as? AnnotatedThumbnailImageView
        val titleView: TextView? = itemView.findViewById<View?>(R.id.id_search_title_textview) as? TextView
        val contentsView: TextView? = itemView.findViewById<View?>(R.id.id_search_contents_textview) as? TextView
    }
}
