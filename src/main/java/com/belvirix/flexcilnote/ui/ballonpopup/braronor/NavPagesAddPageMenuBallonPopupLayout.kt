/*
 * Builds the add-page popup menu. After inflation it wires the default-page, paste, photo and
 * more-template rows to listener, and fills a horizontal strip with up to five template file
 * names. The strip shows recently used templates from a RecentThumbnailStore, or five default
 * templates when that store is empty. Choosing a template reports fileKey with the file name and
 * then asks the listener to hide the popup, so listener and fileKey need to be set before the user
 * taps.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.braronor

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.pagestore.PagesClipboard
import app.braronor.callbacks.RecentThumbnailStore
import app.popup3.AudioOptionsView
import listeners.AddPageListener
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.publicdata.NotePageConfigureItem
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataController
import com.belvirix.flexcilnote.ui.publicdata.TemplateItem

class NavPagesAddPageMenuBallonPopupLayout(
    context: Context, attrs: AttributeSet?
) : LinearLayout(context, attrs), AudioOptionsView {
    var listener: AddPageListener? = null
    /**
     * Passed as the first argument of onTemplateSelected; if it is never set, an empty string is
     * sent instead.
     */
    var fileKey: String? = null

    override fun onPopupClosed() {
        // Closing the popup only hides this view, so its click handlers and adapter stay attached.
        this.visibility = GONE
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        (findViewById<View>(R.id.id_navpage_add_default_page) as? RelativeLayout)?.setOnClickListener {
            listener?.onCreateDefaultPage()
        }

        pasteCopiedPagesView = findViewById<View>(R.id.id_navpages_paste_copiedpages) as? RelativeLayout
        // The paste row is hidden only when the clipboard holds no copied pages at inflation time;
        // this file checks the clipboard only here.
        if (PagesClipboard.copiedPages == null) {
            pasteCopiedPagesView?.visibility = GONE
        }
        pasteCopiedPagesView?.setOnClickListener {
            listener?.onPastePages()
        }

        (findViewById<View>(R.id.id_navpages_photolibrary) as? RelativeLayout)?.setOnClickListener {
            listener?.onTakePhoto()
        }

        recentTemplatesList = findViewById<View>(R.id.rv_pages_recent_templates) as? RecyclerView
        moreTemplateLayout = findViewById<View>(R.id.id_more_template) as? LinearLayout

        // The recent list is loaded before it is counted; the store is created with the view, so
        // it already exists when inflation finishes.
        pdfFilesThumbnailRecentList.load()
        if (pdfFilesThumbnailRecentList.getThumbnailList().count() == 0) {
            // No recent templates yet: show a default set of templates
            val templateDataController = TemplateDataController

            val graphPortraitColorTemplate = "Graph"
            // Each lookup combines a template name, color, size and orientation; the five requests
            // below are three portrait and two landscape variants.
            val pageItemKeyPortrait_GraphColor = templateDataController.getTemplateItemWithTemplateName(
                DEFAULT_VALUE, TemplateItem.Color.YELLOW, NotePageConfigureItem.Size.STANDARD, NotePageConfigureItem.Orientation.PORTRAIT, graphPortraitColorTemplate
            )
            // A lookup that finds no template still adds an entry, so this branch appends exactly
            // five names in the order listed below.
            val pageItemPathPortrait_GraphColor = pageItemKeyPortrait_GraphColor?.fileName ?: ""

            val graphPortraitBlackAndWhiteTemplate = "Legal"
            val pageItemKeyPortrait_GraphBW = templateDataController.getTemplateItemWithTemplateName(
                DEFAULT_VALUE, TemplateItem.Color.WHITE, NotePageConfigureItem.Size.STANDARD, NotePageConfigureItem.Orientation.PORTRAIT, graphPortraitBlackAndWhiteTemplate
            )
            val pageItemPathPortrait_GraphBW = pageItemKeyPortrait_GraphBW?.fileName ?: ""

            val verticalPortraitTemplate = "Vertical"
            val pageItemKeyPortrait_BlueVertical = templateDataController.getTemplateItemWithTemplateName(
                DEFAULT_VALUE, TemplateItem.Color.DARK, NotePageConfigureItem.Size.STANDARD, NotePageConfigureItem.Orientation.PORTRAIT, verticalPortraitTemplate
            )
            val pageItemPathPortrait_BlueVertical = pageItemKeyPortrait_BlueVertical?.fileName ?: ""

            val graphLandscapeColorTemplate = "Graph"
            val pageItemKeyLandscape_GraphColor = templateDataController.getTemplateItemWithTemplateName(
                DEFAULT_VALUE, TemplateItem.Color.YELLOW, NotePageConfigureItem.Size.STANDARD, NotePageConfigureItem.Orientation.LANDSCAPE, graphLandscapeColorTemplate
            )
            val pageItemPathLandscape_Graphcolor = pageItemKeyLandscape_GraphColor?.fileName ?: ""

            val graphLandscapeBlackAndWhiteTemplate = "Legal"
            val pageItemKeyLandscape_GraphBW = templateDataController.getTemplateItemWithTemplateName(
                DEFAULT_VALUE, TemplateItem.Color.WHITE, NotePageConfigureItem.Size.STANDARD, NotePageConfigureItem.Orientation.LANDSCAPE, graphLandscapeBlackAndWhiteTemplate
            )
            val pageItemPathLandscape_GraphBW = pageItemKeyLandscape_GraphBW?.fileName ?: ""

            filenames.add(pageItemPathPortrait_GraphColor)
            filenames.add(pageItemPathPortrait_GraphBW)
            filenames.add(pageItemPathPortrait_BlueVertical)
            filenames.add(pageItemPathLandscape_Graphcolor)
            filenames.add(pageItemPathLandscape_GraphBW)
        } else {
            // The store's recent names replace the empty list.
            filenames = pdfFilesThumbnailRecentList.getThumbnailList()
        }

        val maxRecentItems = 5
        // Keeps only the first five entries. With eight recent names, subList(5, 8).clear()
        // removes positions 5 to 7 and leaves five; a list of five or fewer is left untouched.
        if (filenames.count() > maxRecentItems) {
            filenames.subList(maxRecentItems, filenames.count()).clear()
        }

        // The adapter is built after trimming, so it sees at most five names; its click listener
        // is attached right after, before any user tap can reach it.
        adapter = TemplateRecentAdapter(context, filenames)
        recentTemplatesList?.setLayoutManager(LinearLayoutManager(context, RecyclerView.HORIZONTAL, false))
        recentTemplatesList?.setAdapter(adapter)

        adapter?.itemClickListener = object : TemplateRecentAdapter.ItemClickListener {
            override fun onItemClick(fileName: String) {
                this@NavPagesAddPageMenuBallonPopupLayout.listener?.onTemplateSelected(this@NavPagesAddPageMenuBallonPopupLayout.fileKey ?: "", fileName)
                // Hiding is posted so it runs on a later pass of the UI thread's message queue,
                // after onTemplateSelected and the current click dispatch have returned.
                this@NavPagesAddPageMenuBallonPopupLayout.post {
                    this@NavPagesAddPageMenuBallonPopupLayout.listener?.onPopupHide()
                }
            }
        }

        moreTemplateLayout?.setOnClickListener  {
            listener?.onTemplateMore()
        }
    }

    var pasteCopiedPagesView: RelativeLayout? = null
    var recentTemplatesList: RecyclerView? = null
    var moreTemplateLayout: LinearLayout? = null
    var adapter: TemplateRecentAdapter? = null
    var filenames: MutableList<String> = mutableListOf()
    val pdfFilesThumbnailRecentList: RecentThumbnailStore = RecentThumbnailStore()
    /**
     * -1 means no orientation has been recorded; any other value, even a repeat of the current
     * one, makes the adapter refresh all items.
     */
    var prePageOrientation: Int = -1
        set(value) {
            field = value
            if (value != -1 ) {
                adapter?.notifyDataSetChanged()
            }
        }

    companion object {
        /**
         * First argument passed to each default template lookup above.
         */
        private const val DEFAULT_VALUE = 0
    }
}
