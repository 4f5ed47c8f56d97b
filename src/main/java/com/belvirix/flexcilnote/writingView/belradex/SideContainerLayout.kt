/*
 * A side panel stacks three pages in one FrameLayout: the content container, the search container
 * and the sticker pack container. setMode shows one page by parking the search and sticker
 * containers either at x = width, off the right edge, or at x = 0, and by toggling their
 * visibility. The switch takes 250 ms and is animated only when asked, when the panel is visible
 * and when it is wider than 1 px. onFinishInflate looks up the children, forces PDF_INFO without
 * animation and registers this layout as the search and sticker action listener, so their
 * callbacks return here and are forwarded to a hosting WritingViewActivity. updateTitle derives
 * the highlighted tab and the title from ConfigManager.sideMenuContentType.
 */
package com.belvirix.flexcilnote.writingView.belradex

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import app.editor.keyboard.ClickDispatcher
import app.template.ViewClickDispatcher
import app.click2.DelayedClickAction
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.CustomSearchView
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerContainerLayout
import com.belvirix.flexcilnote.writingView.belradex.search.SearchContainerLayout
import app.search.tasks.SearchController
import pdfsearch.SearchListener
import app.settings.ConfigManager
import app.filemanager.option.SideContentType
import app.belradex.ImageProviderListener
import app.belradex.IndexProvider
import app.belradex.MultiAnimatorUpdateListener
import app.belradex.SideContainerClickListener
import app.belradex.SideContentContainerListener
import app.belradex.SideMode
import app.belradex.SideViewAnimationListener
import app.belradex.StickerImportCallback
import app.listeners.ViewAnimationUpdater

/**
 * Implementing SearchController and StickerContainerLayout.ActionListener lets the search and
 * sticker containers call back into this layout after onFinishInflate registers it.
 */
class SideContainerLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), SearchController,
    StickerContainerLayout.ActionListener {

    companion object {
        @JvmField
        val DEFAULT_INDEX: Int = 0
    }

    var indexProvider: IndexProvider? = null
    var contentContainer: SideContentContainerLayout? = null
    var searchContainer: SearchContainerLayout? = null
    var stickerContainer: StickerContainerLayout? = null
    var titleText: TextView? = null
    var mode: SideMode = SideMode.PDF_INFO
    /**
     * Stays -1 until setCurrentIndex is first called.
     */
    var currentIndex: Int = -1
        private set
    var currentAnnoId: String? = null
        private set

    /** The page shown in the editor changed: the panel's lists follow it once laid out. */
    fun setCurrentIndex(index: Int) {
        currentIndex = index
        post(app.writing.listeners.ViewTaskRunnable(2, this))
    }

    /** The annotation selected in the editor changed: the annotation list marks it once laid out. */
    fun setCurrentAnnoId(annoId: String?) {
        currentAnnoId = annoId
        post(app.writing.listeners.ViewActionRunnable(1, this))
    }

    /**
     * Null whenever stickerContainer is null, for example before onFinishInflate has found it.
     */
    val selectStickerPackKey: String?
        get() = this.stickerContainer?.getSelectedStickerKey()

    /**
     * The search container itself serves as the listener for search results, so this is null when
     * the layout has no search container.
     */
    val searchResultListener: SearchListener?
        get() = searchContainer

    /**
     * Built once when the layout is constructed and bound to this layout.
     */
    val imageProviderListenerImpl: ImageProviderListener = StickerImportCallback(this)

    /**
     * Nothing happens unless the view's context is a WritingViewActivity.
     */
    override fun onActionRequested() {
        val activity = context as? WritingViewActivity
        activity?.onSideAction()
    }

    /**
     * Any action from search or stickers returns the panel to PDF_INFO (the search or sticker page
     * slides away, uncovering the panel's own close button) and turns search mode off in the
     * activity.
     */
    override fun onActionPerformed() {
        setMode(SideMode.PDF_INFO, true)
        val activity = context as? WritingViewActivity
        activity?.setSearchMode(false)
    }

    override fun onSearchSubmitted(str: String?) {
        // Null and empty strings start no search; a whitespace-only query such as "  " is still
        // passed on.
        if (str?.isNotEmpty() == true) {
            (context as? WritingViewActivity)?.startSearch(str)
        }
    }

    fun setListener(indexProvider: IndexProvider?) {
        this.indexProvider = indexProvider
    }

    /**
     * The listener is lost if this is called before onFinishInflate has set stickerContainer.
     */
    fun setListener(listener: StickerContainerLayout.ImagePickerProviderListener) {
        this.stickerContainer?.setOnImagePickerProviderListener(listener)
    }

    /**
     * Moves and shows or hides the search and sticker containers for newMode. The content
     * container is only ever made visible here, never hidden, so the other pages cover it by
     * sitting on top of it.
     */
    fun setMode(newMode: SideMode, isAnimated: Boolean) {
        val preMode: SideMode = this.mode
        // mode changes right away, before any animation runs, so isPdfSearchMode reports the new
        // mode even while the page is still sliding.
        this.mode = newMode
        // Example: during inflation the width is still 0, so the switch is immediate even when
        // isAnimated is true.
        val isAnim = (this@SideContainerLayout.visibility == View.VISIBLE) && this.width > 1 && isAnimated
        // Any SideMode not listed here is still stored in mode, but no view moves.
        when (this.mode) {
            SideMode.PDF_INFO -> {
                if (isAnim) {
                    val animationUpdater = SideViewAnimationListener(preMode, this)
                    // Slide out from wherever the previously shown panel currently is.
                    val preView = when (preMode) {
                        SideMode.PDF_SEARCH -> {
                            // If the container is missing, the start equals the end (width), so
                            // the animation covers no distance.
                            searchContainer?.x ?: this.width.toFloat()
                        }
                        SideMode.STICKERPACK -> {
                            stickerContainer?.x ?: this.width.toFloat()
                        }
                        else -> {
                            this.width.toFloat()
                        }
                    }
                    // Example: with width 400 and the search page at x = 0, the value runs from 0
                    // to 400, so the page leaves from its current spot even if it was only partly
                    // slid in.
                    val animator = ValueAnimator.ofFloat(preView, this.width.toFloat())
                    animator.addListener(object: Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {
                        }

                        // Visibility is reset only when the slide ends; onAnimationCancel does
                        // nothing, so a cancelled slide leaves the visibilities as they were.
                        override fun onAnimationEnd(animation: Animator) {
                            contentContainer?.visibility = VISIBLE
                            stickerContainer?.visibility = View.INVISIBLE
                            searchContainer?.visibility = View.INVISIBLE
                        }

                        override fun onAnimationCancel(animation: Animator) {
                        }

                        override fun onAnimationRepeat(animation: Animator) {
                        }

                    })
                    animator.addUpdateListener(animationUpdater)
                    animator.duration = 250
                    animator.start()
                } else {
                    // Parking both containers at x = width means a later animated entry that
                    // starts from width lines up with where they already are.
                    searchContainer?.x = this.width.toFloat()
                    searchContainer?.visibility = View.INVISIBLE

                    contentContainer?.visibility = VISIBLE

                    stickerContainer?.x = this.width.toFloat()
                    stickerContainer?.visibility = View.INVISIBLE
                }
            }
            SideMode.PDF_SEARCH -> {
                if (isAnim) {
                    // The page is placed at the right edge before it is made visible, so it never
                    // shows at its old position.
                    searchContainer?.x = this.width.toFloat()
                    stickerContainer?.visibility = View.INVISIBLE
                    searchContainer?.visibility = View.VISIBLE

                    // Example: with width 400 the value runs from 400 down to 0 over 250 ms.
                    val animator = ValueAnimator.ofFloat(this.width.toFloat(), 0F)
                    animator.addUpdateListener(MultiAnimatorUpdateListener(0, this))
                    animator.duration = 250
                    animator.start()
                } else {
                    searchContainer?.x = 0F
                    searchContainer?.visibility = View.VISIBLE

                    stickerContainer?.x = this.width.toFloat()
                    // The sticker page is given the panel's current height in each branch that
                    // places it, though not in PDF_INFO.
                    stickerContainer?.layoutParams?.height = this.height
                    stickerContainer?.visibility = View.INVISIBLE
                }
            }
            SideMode.STICKERPACK -> {
                if (isAnim) {
                    stickerContainer?.x = this.width.toFloat()
                    stickerContainer?.layoutParams?.height = this.height
                    searchContainer?.visibility = View.INVISIBLE
                    stickerContainer?.visibility = View.VISIBLE
                    // The sticker side menu is shown before the slide starts, so it is already in
                    // place while the page moves in.
                    stickerContainer?.showSideMenu()

                    val animator = ValueAnimator.ofFloat(this.width.toFloat(), 0F)
                    animator.addUpdateListener(ViewAnimationUpdater(3, this))
                    animator.duration = 250
                    animator.start()
                } else {
                    stickerContainer?.x = 0F
                    stickerContainer?.layoutParams?.height = this.height
                    stickerContainer?.visibility = View.VISIBLE
                    stickerContainer?.showSideMenu()

                    searchContainer?.x = this.width.toFloat()
                    searchContainer?.visibility = View.INVISIBLE
                }
            }
            else -> {
            }
        }
    }

    fun isPdfSearchMode(): Boolean {
        // SideMode values are enum constants, so the identity check gives the same result as ==.
        return this.mode === SideMode.PDF_SEARCH
    }

    /**
     * Does nothing outside PDF_SEARCH. Selecting all the text means the next keystroke replaces
     * the previous query.
     */
    fun focusSearchField() {
        if (this.isPdfSearchMode()) {
            val searchView: CustomSearchView? = searchContainer?.searchView
            searchView?.let {
                it.searchTextView?.requestFocus()
                it.searchTextView?.selectAll()
            }
        }
    }

    /**
     * At most one tab can match the stored content type; the last match sets the title. If none
     * matches or the buttons are missing, title stays "" and titleText keeps its previous text.
     */
    fun updateTitle() {
        val navBtn = this.findViewById<View?>(R.id.id_writing_side_navtab_btn) as ImageButton?
        navBtn?.isSelected = (ConfigManager.sideMenuContentType === SideContentType.NAVIGATION)
        var title: String = ""
        if (navBtn?.isSelected == true) {
            title = this.context.resources.getString(R.string.sidemenu_title_nav)
        }

        val outlineBtn = this.findViewById<View?>(R.id.id_writing_side_outlinetab_btn) as ImageButton?
        outlineBtn?.isSelected = (ConfigManager.sideMenuContentType === SideContentType.OUTLINE)
        if (outlineBtn?.isSelected == true) {
            title = this.context.resources.getString(R.string.sidemenu_title_outline)
        }

        val bookmarkBtn = this.findViewById<View?>(R.id.id_writing_side_bookmarktab_btn) as ImageButton?
        bookmarkBtn?.isSelected = (ConfigManager.sideMenuContentType === SideContentType.BOOKMARK)
        if (bookmarkBtn?.isSelected == true) {
            title = this.context.resources.getString(R.string.sidemenu_title_bookmark)
        }

        val annoBtn = this.findViewById<View?>(R.id.id_writing_side_annotab_btn) as ImageButton?
        annoBtn?.isSelected = (ConfigManager.sideMenuContentType === SideContentType.ANNOTATION)
        if (annoBtn?.isSelected == true) {
            title = this.context.resources.getString(R.string.sidemenu_title_annotation)
        }

        if (title.length != 0) {
            titleText?.text = title
        }
    }

    override fun onFinishInflate() {
        this.findViewById<View?>(R.id.id_writing_sidemenus)?.let {
            if (it is ViewGroup) {
                val menus: ViewGroup? = it as ViewGroup
            }
        }

        // The safe casts yield null for a missing or differently typed child, and every later use
        // is null-safe.
        searchContainer = this.findViewById<View?>(R.id.id_writing_search) as? SearchContainerLayout
        stickerContainer = this.findViewById<View?>(R.id.id_stickerpack_container) as? StickerContainerLayout
        // The sticker content is initialised before setMode places the sticker container.
        stickerContainer?.initContentLayout()
        // This runs during inflation while the width is 0, so both containers are parked at x = 0
        // until setMode runs again after layout.
        this.setMode(SideMode.PDF_INFO, false)
        searchContainer?.setActionListener(this)
        stickerContainer?.setActionListener(this)

        contentContainer = this.findViewById<View?>(R.id.id_sidecontent_container) as? SideContentContainerLayout
        // The index is fetched through this layout on every call, so an indexProvider set later
        // through setListener still takes effect; the result is null while none is set.
        contentContainer?.setSideContentContainerLayoutListener(object: SideContentContainerListener {
            override fun getIndex(): Int? {
                return indexProvider?.getIndex()
            }

        })

        titleText = this.findViewById<View?>(R.id.id_writingside_title_text) as TextView?
        val closeBtn = this.findViewById<View?>(R.id.id_writing_side_close) as? ImageButton
        // The close and annotation buttons share one listener class, told apart by codes 0 and 1;
        // the other tabs use other dispatcher classes with their own codes.
        closeBtn?.setOnClickListener(SideContainerClickListener(this@SideContainerLayout, 0))

        val navBtn = this.findViewById<View?>(R.id.id_writing_side_navtab_btn) as? ImageButton
        navBtn?.setOnClickListener(ClickDispatcher(24, this@SideContainerLayout))

        val outlineBtn = this.findViewById<View?>(R.id.id_writing_side_outlinetab_btn) as? ImageButton
        outlineBtn?.setOnClickListener(DelayedClickAction(22, this@SideContainerLayout))

        val bookmarkBtn = this.findViewById<View?>(R.id.id_writing_side_bookmarktab_btn) as? ImageButton
        bookmarkBtn?.setOnClickListener(ViewClickDispatcher(3, this@SideContainerLayout))

        val annoBtn = this.findViewById<View?>(R.id.id_writing_side_annotab_btn) as? ImageButton
        annoBtn?.setOnClickListener(SideContainerClickListener(this@SideContainerLayout, 1))

        // Syncs the tab highlight and title with the stored setting as soon as the layout is
        // inflated.
        updateTitle()

        super.onFinishInflate()
    }

    /**
     * updateTitle reads ConfigManager.sideMenuContentType rather than type, so the title follows
     * the stored setting.
     */
    fun setContentType(type: SideContentType) {
        contentContainer?.setContentType(type)
        updateTitle()
    }

    fun setSearchText(txt: String?) {
        searchContainer?.setSearchText(txt)
    }


    /**
     * Exposes the same check as a property. The separate JVM getter name keeps it from clashing
     * with the isPdfSearchMode() function of the same signature.
     */
    @get:JvmName("isPdfSearchModeNow")
    val isPdfSearchMode: Boolean get() = isPdfSearchMode()
}
