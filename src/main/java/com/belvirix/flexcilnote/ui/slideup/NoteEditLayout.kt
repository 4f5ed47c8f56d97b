/*
 * Runs the slide-up panel where a note is set up or edited: a name field, a cover thumbnail and a
 * page-template thumbnail that act as two tabs, a sectioned cover list, and a template area with
 * all, favorite and custom tabs. onFinishInflate binds the views, picks the most recent cover and
 * template when no note key is set yet, and registers a purchase listener. setupCoverSection fills
 * both section adapters, and loadNote then replaces the selection with what an existing note uses.
 * Favorite and custom templates are reordered by drag and drop, which onDragEvent handles using
 * the list type recorded when each drag starts. Size filters open a balloon popup, and on API 33
 * and later a long press on a thumbnail shows a magnifier. The slide-up container ends the panel
 * through onConfirm or onCancel, and each of them removes the purchase listener again.
 */
package com.belvirix.flexcilnote.ui.slideup

import app.platform.recording.BuilderApiCompat
import app.platform.recording.WindowApiCompat
import android.annotation.SuppressLint
import android.content.ClipData
import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.SizeF
import android.view.DragEvent
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Magnifier
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.ValueUtils
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.ViewPostRunnable
import androidx.recyclerview.widget.RecyclerView
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ShadowImageView
import com.belvirix.flexcilnote.ui.ballonpopup.BallonPopupContainer
import com.belvirix.flexcilnote.ui.ballonpopup.template.TemplateSizeAdapter as TemplateSizeSelector
import com.belvirix.flexcilnote.ui.ballonpopup.template.TemplateSizeSelectorLayout
import com.belvirix.flexcilnote.ui.modalpopup.ModalPopupContainerLayout
import com.belvirix.flexcilnote.ui.publicdata.CoverDataController
import com.belvirix.flexcilnote.ui.publicdata.CoverItem
import com.belvirix.flexcilnote.ui.publicdata.NotePageConfigureItem
import com.belvirix.flexcilnote.ui.publicdata.TemplateCustomDataController
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataController
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataProvider
import com.belvirix.flexcilnote.ui.publicdata.TemplateFavoriteDataController
import com.belvirix.flexcilnote.ui.publicdata.TemplateItem
import com.belvirix.flexcilnote.ui.template.TemplateCustomLayout
import com.belvirix.flexcilnote.ui.template.TemplateFavoriteLayout
import app.control.DrawingResources
import app.control.ViewMetrics
import app.dispatch2.DispatchTask
import app.listeners.NoteEditTouchListener
import billing.TrialColorListener
import app.document.core.DocumentManager
import app.ui.callbacks.UiTaskRunnable
import app.purchase.store.ProductDetailsItem
import app.purchase.store.PurchaseStoreCallbacks as PurchaseListRegistry
import app.purchase.store.StoreLauncher
import geometry.CryptoHelper
import geometry.FileUtils
import app.callbacks2.BelvirixListAdapter.ViewType
import app.callbacks2.ListItem
import app.callbacks2.SectionAdapter
import app.callbacks2.SectionAdapter.SectionType
import app.callbacks2.SectionItem
import app.callbacks2.SelectionController
import app.pdf.settings.PromotionState
import app.braronor.callbacks.RecentThumbnailStore
import app.listener.ListType
import app.listener.NoteEditClickListener
import app.listener.NoteEditCloseCallback
import app.listener.NoteEditTabListener
import app.listener.ObjectTouchListener
import app.listener.OptionType
import app.listener.TemplatePurchaseListener as PurchaseRefreshListener
import app.listener.SlideUpShared
import app.listener.TemplateSectionListener
import app.listener.TemplateTabClickListener
import app.listener.TemplateThumbnailClickListener
import app.listener.NoteEditTouchListener as ThumbnailTouchListener
import app.listener.Toggleable
import app.template.TemplateFavoriteDragShadowBuilder as FavoriteDragShadowBuilder
import app.template.FavoriteLayoutRefreshAction as FavoriteMoveCallback
import app.template.FavoriteTemplateListener
import app.template.RefreshTemplateAction
import app.template.TemplateCustomListener
import app.template.TemplateDragShadowBuilder
import java.io.File
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref
import kotlin.math.max

/**
 * The slide-up container calls this panel through ContainerListener and PrerequisiteListener
 * (confirm, cancel, back press, slide-down request). The host activity or fragment is reached only
 * through actionListener, which may be null, so every call to it is null-safe.
 */
class NoteEditLayout(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs), SlideUpContentContainer.ContainerListener, SlideUpContentContainer.PrerequisiteListener, TrialColorListener, Toggleable {
    /**
     * Callbacks from the panel to its host. The panel calls onCancelled, setListEnabled, canHide,
     * onCloseRequested, onSlideShown, addListListener and addDragListener.
     */
    interface ActionListener {
        fun onCancelled()

        fun onConfirmed(noteName: String)

        fun onSlideShown()

        fun addListListener(listener: TemplateCustomLayout.ListListener)

        fun addDragListener(listener: TemplateCustomLayout.DragListener)

        /**
         * canProceed inverts this answer: the panel may proceed only while the host says it cannot
         * hide.
         */
        fun canHide(): Boolean

        /**
         * Called with false when a custom-template drag opens edit mode, and with true when edit
         * mode exits or the panel is cancelled.
         */
        fun setListEnabled(enabled: Boolean)

        /**
         * requestSlideDown hands over a NoteEditCloseCallback that wraps this layout, so the host
         * decides when the close happens.
         */
        fun onCloseRequested(callback: NoteEditCloseCallback)

        // The files navigator's listeners answer under these names; they forward the calls above.
        fun onDismiss() {}
        /**
         * These defaults do nothing, so an implementer may leave them out.
         */
        fun onNoteRenamed(name: String) {}
        fun onHide() {}
        fun requestTemplateChange(resultListener: app.listener.SectionRefreshListener) {}
    }

    companion object {
        @JvmStatic
        fun scrollToRecentPremium(layout: NoteEditLayout) {
            val (fileName, recentTemplate) = TemplateDataController
                .getRecentAddedPremiumTemplate()?.let { rt -> rt.fileName to rt } ?: return

            SlideUpShared.currentKey = fileName
            val sectionIdx = TemplateDataController.getIndexInCategory(fileName)
            val item = TemplateDataController.getTemplateItemWithFileName(sectionIdx, fileName)

            layout.setClickedTemplate(item)
            layout.templateListView?.smoothScrollToPosition(sectionIdx)
            layout.templateSectionAdapter.notifyDataSetChanged()
        }

        @JvmStatic
        fun isTouchInsideView(layout: NoteEditLayout, event: MotionEvent, view: View, isDown: Boolean): Boolean {
            val padding = if (isDown) 75 else 0
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            val left = location[0]
            val top = location[1]
            val right = left + view.width
            val bottom = top + view.height
            val expandedRect = Rect(left, top, right, bottom)
            // A negative inset on every side grows the rectangle.
            expandedRect.inset(-padding, -padding)
            return expandedRect.contains(event.rawX.toInt(), event.rawY.toInt())
        }

        @JvmStatic
        fun selectTemplateByOptions(layout: NoteEditLayout, category: Int, color: Int, size: String?, orientationCfg: Int, variation: Int) {
            val tItem = TemplateDataController.getTemplateItemWithIndex(
                category,
                TemplateItem.Color.fromValue(color),
                NotePageConfigureItem.Size.fromValue(size),
                NotePageConfigureItem.Orientation.fromValue(orientationCfg),
                variation
            )
            layout.setClickedTemplate(tItem)
        }

        @JvmStatic
        fun selectTemplateItem(layout: NoteEditLayout, item: TemplateItem?) {
            layout.setClickedTemplate(item)
        }

        @JvmStatic
        fun setMagnifierBuilderView(layout: NoteEditLayout, view: ShadowImageView) {
            layout.setMagnifierBuilder(view)
        }

        @JvmStatic
        @SuppressLint("NotifyDataSetChanged")
        fun updateSectionAdapter( adapter: SectionAdapter, newSections: List<SectionItem>, sectionIdx: Int?) {
            adapter.items.clear()
            adapter.items.addAll(newSections)

            if (sectionIdx != null) {
                adapter.notifyItemChanged(sectionIdx)
            } else {
                adapter.notifyDataSetChanged()
            }
        }

    }
    /**
     * Its isNoteEditPopupClose flag decides whether addPremiumAlertSection adds the footer
     * section.
     */
    private val premiumManager: PromotionState = PromotionState.getInstance()
    private var customTemplateEditView: ConstraintLayout? = null
    private var exitCustomTemplateEdit: ImageView? = null
    private var selectedTemplateCount: TextView? = null
    private var deleteCustomTemplate: ImageView? = null
    private var renameCustomTemplateContainer: LinearLayout? = null
    private var renameCustomTemplate: ImageView? = null
    /**
     * A snapshot of the custom list items, taken when a custom drag starts.
     * TemplateCustomListener.items() returns it, and exitCustomTemplateEditMode sets it back to
     * null.
     */
    private var customTemplateList: List<String>? = null
    private var ballonPopupContainer: BallonPopupContainer? = null
    /**
     * The list behind templateSectionAdapter. loadTemplateSections rebuilds it, loadPremiumSection
     * appends to it, and updateTemplateSection replaces one entry, found by sectionId.
     */
    var templateSectionList: MutableList<SectionItem> = ArrayList()
    private var slideController: SlideActionController? = null
    var selectedCover: CoverItem? = null
    var selectedTemplate: TemplateItem? = null
    var customTemplateLayout: TemplateCustomLayout? = null
    var customTemplateTab: TextView? = null
    var favoriteTemplateTab: TextView? = null
    var favoriteTemplateLayout: TemplateFavoriteLayout? = null
    var templateTab: TextView? = null
    private var pageThumbnail: ShadowImageView? = null
    private var coverThumbnail: ShadowImageView? = null
    private var noteFileKey: String? = null
    private var coverTitle: TextView? = null
    private var templateTitle: TextView? = null
    var coverListView: RecyclerView? = null
    var templateListView: RecyclerView? = null
    private var templateContainer: ConstraintLayout? = null
    private var templateMenuScrollView: HorizontalScrollView? = null
    /**
     * The template that loadNote found for the note. It stays null for a new note, or when no
     * template matches the document's hash.
     */
    private var previousTemplate: TemplateItem? = null
    var applyPageAll: Boolean = false
    var nameEditText: AppCompatEditText? = null
    private var deleteTitleButton: ImageButton? = null
    private var checkNoteTitleName: TextView? = null
    /**
     * Holds the modal popup layout weakly, so this panel does not keep it alive.
     */
    private var modalRef: WeakReference<ModalPopupContainerLayout>? = null
    /**
     * Assigned only in setMagnifierBuilder on API 33 and later. MagnifierTouchListenerImpl reads
     * it, and that listener is installed only by the same call that builds this magnifier.
     */
    private lateinit var magnifier: Magnifier
    private var magnifierBuilder: Magnifier.Builder? = null
    private var gestureDetector: GestureDetector? = null

    /** The thumbnail's gesture detector, made on first use when inflation has not made it yet. */
    val detector: GestureDetector
        get() = gestureDetector ?: GestureDetector(context, GestureListener()).also { gestureDetector = it }
    /**
     * Created on each long press. setMagnifierBuilder then installs it on the pressed thumbnail.
     */
    private var magnifierTouchListener: View.OnTouchListener? = null
    /**
     * The key of the favorite being dragged. The favorite listener's key() returns it, the drop
     * handler reads it, and resetFavoriteDrag sets it back to null.
     */
    private var draggedFavoriteKey: String? = null
    /**
     * Records which list the current drag came from. It chooses both the coordinate shift and the
     * branch in onDragEvent. NONE makes every drag location and drop a no-op.
     */
    private var dragListType: ListType = ListType.NONE
    /**
     * Combined with the API level check in onFinishInflate. It must be true for the thumbnails to
     * get gesture-based touch handling.
     */
    private val useMagnifier = true
    @JvmField var actionListener: ActionListener? = null
    val templateSectionAdapter: SectionAdapter

    /**
     * Each new instance starts with empty shared lists, because the lists in SlideUpShared are
     * global rather than tied to this view.
     */
    init {
        templateSectionAdapter = SectionAdapter(
            SectionType.SECTION_TEMPLATE,
            this,
            TemplateSectionListener(this)
        )
        SlideUpShared.pendingItems = ArrayList<ListItem>()
        SlideUpShared.selectionImageViews = ArrayList<ImageView>()
        SlideUpShared.thumbnailImageViews = ArrayList<ImageView>()
        SlideUpShared.favoriteButtons = ArrayList()
        SlideUpShared.templateSections = ArrayList()
        SlideUpShared.optionTabs = ArrayList()
    }

    /**
     * This same instance is added in onFinishInflate and removed in onCancel and onConfirm, so
     * removal finds exactly the listener that was registered.
     */
    private val documentListener =  PurchaseRefreshListener(this)

    /**
     * Marks that a template was picked, stores it, and updates the page thumbnail. A null item
     * changes nothing.
     */
    private fun setClickedTemplate(item: TemplateItem?) {
        if (item != null) {
            templateClicked = true
            selectedTemplate = item
            val fileName = item.fileName
            val subCategory = selectedTemplate?.templateRelativePath

            // showCachedThumbnail() shows a cached thumbnail when one exists and returns true. The bitmap is
            // rendered from the template file only when no cached image is available.
            if (fileName != null && !showCachedThumbnail(fileName)) {
                // The template file path is the relative path followed by the file name.
                val file = DrawingResources.getTemplateFile(context, "$subCategory$fileName", fileName)
                val copyright = selectedTemplate?.copyright
                val password = if (copyright != null && copyright.isNotEmpty()) {
                    CryptoHelper.decryptStored(null, copyright)
                } else {
                    ""
                }
                // If rendering returns no bitmap, the previous thumbnail stays on screen.
                DrawingResources.createThumbnailBitmap(
                    file,
                    password,
                    DrawingResources.thumbnailWidth, DrawingResources.thumbnailHeight
                )?.let { bitmap ->
                    pageThumbnail?.setImageBitmap(bitmap)
                }
            }
        }
    }

    /**
     * Maps the template file name to its thumbnail name under "Template Thumbnail/" and shows the
     * cached file when one exists. A missing file or any exception returns false, which tells the
     * caller to render the thumbnail from the template instead.
     */
    fun showCachedThumbnail(fileName: String?): Boolean {
        if (fileName == null) return false
        return try {
            val thumb = TemplateDataController.toThumbnailFileName(fileName, "Template Thumbnail/")
            val thumbFile = DrawingResources.getCachedFile(
                "Template Thumbnail/$thumb",
                thumb
            ) ?: return false

            val uri = Uri.fromFile(thumbFile)
            pageThumbnail?.setImageURI(uri)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Does nothing below API 33. Otherwise it builds a magnifier for the given thumbnail and swaps
     * that view's touch listener for the magnifier listener created in onLongPress.
     */
    private fun setMagnifierBuilder(view: View) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        magnifierBuilder = BuilderApiCompat.newMagnifierBuilder(view)
        magnifierBuilder?.let {
            WindowApiCompat.setMagnifierSize(it)
        }
        // The builder was assigned on the line above, so it is non-null here.
        magnifier = magnifierBuilder!!.build()
        // MagnifierTouchListenerImpl puts the normal thumbnail listener back when the touch ends.
        view.setOnTouchListener(magnifierTouchListener)
    }

    /** A locked paid template section was tapped: the store opens on its templates. */
    override fun onProductRequested() {
        (context as? android.app.Activity)?.let { StoreLauncher.openStore(it, "Template") }
    }

    /**
     * Back press is consumed only to leave custom-template edit mode. In every other case the
     * container handles it.
     */
    override fun interceptBackPress(): Boolean {
        if (customTemplateLayout?.editMode == true) {
            exitCustomTemplateEditMode()
            return true
        }
        return false
    }

    /**
     * Tells the host, re-enables its list, unregisters the purchase listener, and hides the
     * keyboard.
     */
    override fun onCancel() {
        actionListener?.onCancelled()
        actionListener?.setListEnabled(true)
        PurchaseListRegistry.removeListener(
            documentListener
        )
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(windowToken, 0)
    }

    /**
     * Records the selected template as a recent thumbnail, works out the title, hides the
     * keyboard, posts the follow-up task, and unregisters the purchase listener.
     */
    override fun onConfirm() {
        val fileName: String? = selectedTemplate?.fileName
        if (fileName != null) {
            RecentThumbnailStore().addThumbnail(fileName)
        }

        // Get title
        val title = Ref.ObjectRef<String>()
        title.element = nameEditText?.text?.toString() ?: ""
        // An empty name falls back to the untitled-note string. A name made only of spaces is kept
        // as typed.
        if (title.element.isEmpty()) {
            title.element = resources.getString(R.string.untitled_note)
        }

        // Hide keyboard
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(windowToken, 0)

        // Post title
        this.post(
            DispatchTask(
                this,
                16,
                title
            )
        )

        // Remove listener
        PurchaseListRegistry.removeListener(
            documentListener
        )
    }

    override fun onSlideShown() {
        actionListener?.onSlideShown()
    }

    /**
     * Hides the keyboard in every case. It returns false when no host is attached. Otherwise it
     * returns true only when the host reports that it cannot hide.
     */
    override fun canProceed(): Boolean {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(windowToken, 0)
        val listener = actionListener ?: return false // null → return false
        return !listener.canHide()                    // if can hide → return false, else true
    }

    /**
     * Returns true when a host exists, because closing is then delegated to it through the
     * callback. Returns false when there is no host.
     */
    override fun requestSlideDown(): Boolean {
        val listener = actionListener ?: return false
        listener.onCloseRequested(NoteEditCloseCallback(this))
        return true
    }

    /**
     * Reverses what onCustomDragStart set up: the edit bar hides, the tab strip shows again, the
     * drag type and item snapshot are cleared, the custom layout's selection is cleared, and the
     * host list is enabled again.
     */
    fun exitCustomTemplateEditMode() {
        customTemplateEditView?.visibility = GONE
        templateMenuScrollView?.visibility = VISIBLE
        dragListType = ListType.NONE
        customTemplateList = null
        customTemplateLayout?.clear()
        actionListener?.setListEnabled(true)
    }
    /**
     * Ends a favorite drag: the list type and dragged key are cleared, and the favorite layout's
     * selection is removed.
     */
    fun resetFavoriteDrag() {
        dragListType = ListType.NONE
        draggedFavoriteKey = null
        favoriteTemplateLayout?.clearSelection()
    }

    /**
     * Hides the cover and name widgets, then switches to the template tab. After this only the
     * template part of the panel is visible.
     */
    fun hideTemplateViews() {
        coverTitle?.visibility = GONE
        coverThumbnail?.visibility = GONE
        nameEditText?.visibility = GONE
        deleteTitleButton?.visibility = GONE
        checkNoteTitleName?.visibility = GONE
        selectTemplateTab()
    }
    /**
     * Set to true by setClickedTemplate. Nothing in this class sets it back to false.
     */
    private var templateClicked: Boolean = false

    /** The key of the note being edited; null while a new note is set up. */
    fun getNoteFileKey(): String? = noteFileKey

    /** Whether a template was picked since the note was loaded. */
    fun getTemplateClicked(): Boolean = templateClicked

    /** The template the note had when it was loaded. */
    fun getPreviousTemplate(): TemplateItem? = previousTemplate
    /**
     * Adds nothing once the note-edit popup has been closed. Otherwise it appends a section with
     * id 999 holding a single footer item. The caller must refresh the adapter afterwards.
     */
    fun addPremiumAlertSection() {
        if (premiumManager.isNoteEditPopupClose) return
        val alertList = ArrayList<ListItem>()
        alertList.add(ListItem(999, "footer", SectionType.NONE.ordinal, 999, 999, null, viewType = ViewType.TYPE_FOOTER))
        val alertSection = SectionItem(999,"Premium Alert",alertList,SectionType.NONE.ordinal)
        templateSectionList.add(alertSection)
    }

    /**
     * Binds the views, wires their listeners, chooses the initial cover and template, shows the
     * cover tab, and registers the purchase listener. The text watcher and click listeners read
     * fields only when they fire, so fields assigned later in this method are already set by then.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onFinishInflate() {
        super.onFinishInflate()

        nameEditText = findViewById<View>(R.id.id_name_edittext) as? AppCompatEditText
        // Shows the clear button and the name-check label only while the name field has text.
        nameEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s ?: return
                if (s.toString() == "") {
                    deleteTitleButton?.visibility = View.GONE
                    checkNoteTitleName?.visibility = View.GONE
                } else {
                    deleteTitleButton?.visibility = View.VISIBLE
                    checkNoteTitleName?.visibility = View.VISIBLE
                }
            }
        })

        deleteTitleButton = findViewById(R.id.btn_delete_title_string)
        // The same listener class is used again for the edit-bar exit button, with a different int
        // argument.
        deleteTitleButton?.setOnClickListener(NoteEditClickListener(this, 0))

        checkNoteTitleName = findViewById(R.id.tv_check_note_title_name)

        coverListView = findViewById(R.id.section_cover_listview)
        templateListView = findViewById(R.id.section_template_listview)

        favoriteTemplateLayout =
            findViewById(R.id.section_favorite_template_layout)

        customTemplateLayout = findViewById(R.id.section_custom_template_layout)
        templateContainer = findViewById(R.id.section_template_container)
        templateMenuScrollView = findViewById(R.id.template_menu_scroll_view)

        val alertText = findViewById<TextView?>(R.id.note_edit_alert_text)
        val alertLayout = findViewById<RelativeLayout?>(R.id.note_edit_alert_layout)
        val alertCloseBtn = findViewById<ImageView?>(R.id.note_edit_alert_close_btn)

        // 템플릿 탭 클릭처리
        templateTab = findViewById(R.id.tv_template_tab)
        templateTab?.setOnClickListener(
            TemplateThumbnailClickListener(
                this, 0
            )
        )
        // 즐겨찾기 탭 클릭처리
        favoriteTemplateTab = findViewById(R.id.tv_favorite_template_tab)
        favoriteTemplateTab?.setOnClickListener(
            TemplateTabClickListener(
                this, 0
            )
        )
        // 커스텀 템플릿 탭 클릭처리
        customTemplateTab = findViewById(R.id.tv_custom_template_tab)
        customTemplateTab?.setOnClickListener(
            NoteEditTabListener(
                this, 0
            )
        )

        // 커버 ,페이지 썸네일 선택
        val res = context.resources;
        // Both thumbnails use this color and a 5-px stroke for their frame when selected.
        var frameColor = res.getColor(R.color.color_noteedit_selectedframe, null) // Requires API 23+

        coverTitle = findViewById<View>(R.id.id_cover_title_tv) as? TextView
        coverThumbnail = findViewById<View>(R.id.id_cover_thumbnail) as? ShadowImageView
        coverThumbnail?.ignoreRBPadding = true
        coverThumbnail?.selectedFrameColor = frameColor
        coverThumbnail?.selectedFrameStrokeWidth = 5.0f

        templateTitle = findViewById<View>(R.id.id_template_title_tv) as? TextView
        pageThumbnail = findViewById<View>(R.id.id_page_thumbnail) as? ShadowImageView
        pageThumbnail?.selectedFrameColor = frameColor
        pageThumbnail?.selectedFrameStrokeWidth = 5.0f

        ballonPopupContainer = findViewById<View>(R.id.id_note_edit_ballon_popup_container) as? BallonPopupContainer

        // On API 33 and later, touch listeners drive the gesture detector, which also enables the
        // long-press magnifier. Older devices get plain click listeners that switch tabs.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU && useMagnifier) {
            gestureDetector = GestureDetector(context, GestureListener())
            pageThumbnail?.setOnTouchListener(NoteEditTouchListener(this))
            coverThumbnail?.setOnTouchListener(ObjectTouchListener(0, this))
        } else {
            pageThumbnail?.setOnClickListener(TemplateTabClickListener(this, 1))
            coverThumbnail?.setOnClickListener(NoteEditTabListener(this, 1))
        }

        // The recent cover and template are used only when no note key has been set yet. loadNote
        // sets the key and replaces both selections.
        if (this.noteFileKey == null) {
            selectedCover = CoverDataController.getRecentItem()
            selectedTemplate = TemplateDataController.getRecentItem()
        }

        // The cover's thumbnail key is also published as the shared current title. A null key
        // clears the cover image.
        val paperCoverKey = selectedCover?.getThumbnailRes()
        SlideUpShared.currentTitle = paperCoverKey
        if (paperCoverKey == null) {
            coverThumbnail?.setImageDrawable(null)
        } else {
            DrawingResources.loadThumbnailImage(context, paperCoverKey, coverThumbnail)
        }

        // Runs the posted task 100 ms after inflation.
        postDelayed(
            UiTaskRunnable(4, this),
            100
        )

        // Template Setting
        var fileName = selectedTemplate?.fileName
        var relativePath = selectedTemplate?.templateRelativePath
        // Publishes the template file name as the shared current key, even when it is null.
        SlideUpShared.currentKey = fileName

        // Rendering from the template file needs both a file name and a path, and is skipped when
        // showCachedThumbnail() already showed a cached thumbnail.
        if (fileName != null && relativePath != null && !showCachedThumbnail(fileName)) {
            val fullPath = "$relativePath$fileName"
            val file = DrawingResources.getTemplateFile(context, fullPath, fileName)
            val copyright = selectedTemplate?.copyright
            val password = if (copyright != null && copyright.isNotEmpty()) {
                CryptoHelper.decryptStored(null, copyright)
            } else {
                ""
            }
            DrawingResources.createThumbnailBitmap(
                file,
                password,
                DrawingResources.thumbnailWidth,
                DrawingResources.thumbnailHeight
            )?.let { bitmap -> pageThumbnail?.setImageBitmap(bitmap) }
        }
        // The custom edit bar starts hidden. onCustomDragStart shows it.
        customTemplateEditView = findViewById(R.id.ll_custom_template_edit_view)
        customTemplateEditView?.setVisibility(GONE)
        exitCustomTemplateEdit = findViewById(R.id.iv_exit_custom_template_edit)
        selectedTemplateCount = findViewById(R.id.tv_selected_template_count)
        deleteCustomTemplate = findViewById(R.id.iv_delete_custom_template)
        renameCustomTemplateContainer = findViewById(R.id.ll_rename_custom_template_container)
        renameCustomTemplate = findViewById(R.id.iv_rename_custom_template)

        // Connects the favorite list to this panel. Selecting an item selects its template.
        // Starting a drag records the list type, starts a global drag with an empty plain-text
        // clip and the favorite shadow, and stores the dragged key for the drop handler.
        favoriteTemplateLayout?.setListener(
            object : FavoriteTemplateListener {
                override fun key(): String? {
                    return draggedFavoriteKey
                }
                override fun onItemSelected(item: TemplateItem?) {
                    selectTemplateItem(this@NoteEditLayout, item)
                }

                override fun onDragStart(view: View, draggedItem: String, listType: ListType) {
                    dragListType = listType
                    val shadowBuilder: View.DragShadowBuilder =
                        FavoriteDragShadowBuilder(view)
                    view.startDragAndDrop(
                        ClipData.newPlainText("flx_favorite_template_drag", ""),
                        shadowBuilder, null,
                        View.DRAG_FLAG_GLOBAL
                    )
                    draggedFavoriteKey = draggedItem
                }

            }
        )

        // Connects the custom list to this panel. Starting a drag also opens edit mode, and edit
        // mode stays on after the drop until onRefresh or the exit button calls
        // exitCustomTemplateEditMode.
        customTemplateLayout?.setListener(object : TemplateCustomListener {
            override fun items(): List<String>? {
                return customTemplateList
            }

            override fun onItemSelected(item: TemplateItem?) {
                selectTemplateItem(this@NoteEditLayout, item)
            }

            override fun onCustomDragStart(
                dragView: View,
                listType: ListType
            ) {
                dragListType = listType
                customTemplateLayout?.setDragging(true)
                customTemplateLayout?.editMode = true
                customTemplateLayout?.listAdapter?.notifyDataSetChanged()

                val items = customTemplateLayout?.customTemplateListAdapter?.items()

                // The shadow builder gets the last item's index, or 0 when the list is empty. For
                // example, 5 items give 4, and 0 items give max(0, -1) = 0.
                val index = max(0, (items?.size ?: 0) - 1)
                val clipData = ClipData.newPlainText("flx_custom_template_drag", "")

                val shadowBuilder = TemplateDragShadowBuilder(index, dragView)
                dragView.startDragAndDrop(
                    clipData,
                    shadowBuilder,
                    null,
                    View.DRAG_FLAG_GLOBAL
                )
                // The snapshot is kept for items(), which the drop handler reads.
                customTemplateList = items
                customTemplateEditView?.setVisibility(VISIBLE)
                templateMenuScrollView?.setVisibility(INVISIBLE)
                exitCustomTemplateEdit?.setOnClickListener(NoteEditClickListener(this@NoteEditLayout, 1))
                selectedTemplateCount?.let {
                    // Shows the number of selected items, or 0 when the custom layout is missing.
                    it.text = context.getString(R.string.folderitem_count_fmt, customTemplateLayout?.selectedItemsCount ?: 0)
                }
                renameCustomTemplateContainer?.visibility = VISIBLE
                renameCustomTemplate?.setOnClickListener(TemplateThumbnailClickListener(this@NoteEditLayout, 1))
                deleteCustomTemplate?.setOnClickListener(TemplateTabClickListener(this@NoteEditLayout, 2))
                // The host list stays disabled while edit mode is open.
                actionListener?.setListEnabled(false)
            }

            // Keeps the selection count label current. Rename is offered for zero or one selected
            // item and hidden from two items upward.
            override fun onCountChanged(count: Int) {
                selectedTemplateCount?.let {
                    it.text = context.getString(R.string.folderitem_count_fmt, count)
                }

                when {
                    count >= 2 -> renameCustomTemplateContainer?.visibility = GONE
                    else -> renameCustomTemplateContainer?.visibility = VISIBLE
                }
            }

            // Leaves edit mode. The custom drop handler calls this before it moves the items.
            override fun onRefresh() {
                exitCustomTemplateEditMode()
            }

            override fun onSubscribe(listener: TemplateCustomLayout.ListListener) {
                actionListener?.addListListener(listener)
            }

            override fun onDragTarget(listener: TemplateCustomLayout.DragListener) {
                actionListener?.addDragListener(listener)
            }

        })

        // The panel opens on the cover tab, with the template area set to its "all" tab.
        selectCoverTab()
        setupTemplateTabs()
        // Only three of the shared lists are reset here. The lists for favorite buttons, template
        // sections and option tabs keep what init gave them.
        SlideUpShared.pendingItems = ArrayList<ListItem>()
        SlideUpShared.selectionImageViews = ArrayList<ImageView>()
        SlideUpShared.thumbnailImageViews = ArrayList<ImageView>()
        // Registers only once, so inflating again does not add a duplicate.
        if (!PurchaseListRegistry.containsListener(documentListener)) {
            PurchaseListRegistry.addListener(documentListener)
        }
    }

    /**
     * Handles drags that cross this layout. The event position is moved into the dragged list's
     * frame, and then each action is handled for the list type recorded when the drag started.
     */
    override fun onDragEvent(event: DragEvent?): Boolean {
        if (event == null) return false
        var eventPos = PointF(event.x, event.y)
        // 1. Get each List's boundary
        val templateRect = Rect()
        // Hit rects are in this layout's coordinates. The drag position is tested against them.
        favoriteTemplateLayout?.getHitRect(templateRect)
        val customRect = Rect()
        customTemplateLayout?.getHitRect(customRect)
        when(dragListType) {
            ListType.FAVORITE_LIST -> {
                val targetTotalRect = Rect()
                favoriteTemplateLayout?.getGlobalVisibleRect(targetTotalRect)
                // Moves y by the list's on-screen top and adds the status bar height. For example,
                // event.y 700, a list top of 600 and a 50-px status bar give 150.
                eventPos = PointF(event.x, event.y - targetTotalRect.top + ViewMetrics.statusBarHeight)
            }
            ListType.CUSTOM_LIST -> {
                val targetTotalRect = Rect()
                customTemplateLayout?.getGlobalVisibleRect(targetTotalRect)
                eventPos = PointF(event.x, event.y - targetTotalRect.top + ViewMetrics.statusBarHeight)
            }
            else -> {}
        }
        // 2. Process event
        when (event.action) {
            DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENTERED, DragEvent.ACTION_DRAG_EXITED -> {
                // Do nothing
            }
            // While dragging inside the list, the between-item marker is shown on the target row
            // among the visible rows. The list scrolls when the pointer is within half a template
            // height of its top or bottom edge.
            DragEvent.ACTION_DRAG_LOCATION -> {
                when (dragListType) {
                    ListType.FAVORITE_LIST -> {
                        if (templateRect.contains(eventPos.x.toInt(), eventPos.y.toInt())) {
                            val relativePos = PointF(eventPos.x - templateRect.left, eventPos.y - templateRect.top)
                            // A missing layout still consumes the event.
                            var targetIndex = favoriteTemplateLayout?.getIndexAt(relativePos) ?: return true
                            val start = favoriteTemplateLayout?.linearLayoutManager?.findFirstVisibleItemPosition()
                            val end = favoriteTemplateLayout?.linearLayoutManager?.findLastVisibleItemPosition()
                            if (start != null && end != null) {
                                for (i in start..end) {
                                    val rowView = favoriteTemplateLayout?.linearLayoutManager?.findViewByPosition(i)
                                    val betweenView = rowView?.findViewById<View?>(R.id.id_between_item)
                                    betweenView?.isSelected = (i == targetIndex)
                                }
                            }
                            val containerRect = Rect()
                            val recycler = favoriteTemplateLayout?.templateRecycler
                            recycler?.getHitRect(containerRect)

                            if (containerRect.contains(relativePos.x.toInt(), relativePos.y.toInt())) {
                                val scrollPos = PointF(relativePos.x - containerRect.left, relativePos.y - containerRect.top)
                                // For example, a 200-px template height gives a 100-px region. In
                                // an 800-px container, y below 100 scrolls up by 200, and y
                                // between 700 and 800 scrolls down by 200.
                                val scrollRegion = resources.getDimension(R.dimen.noteedit_template_height) / 2
                                // When the recycler is missing, both directions count as
                                // scrollable.
                                val canScrollUp = favoriteTemplateLayout?.templateRecycler?.canScrollVertically(-1) ?: true
                                val canScrollDown = favoriteTemplateLayout?.templateRecycler?.canScrollVertically(1) ?: true
                                when {
                                    scrollPos.y < scrollRegion && canScrollUp -> favoriteTemplateLayout?.templateRecycler?.smoothScrollBy(0, -scrollRegion.toInt() * 2)
                                    scrollPos.y > (containerRect.height() - scrollRegion) && scrollPos.y < containerRect.height() && canScrollDown -> favoriteTemplateLayout?.templateRecycler?.smoothScrollBy(0, scrollRegion.toInt() * 2)
                                }
                            }
                        }
                    }
                    ListType.CUSTOM_LIST -> {
                        if (customRect.contains(eventPos.x.toInt(), eventPos.y.toInt())) {
                            val relativePos = PointF(eventPos.x - customRect.left, eventPos.y - customRect.top)
                            var targetIndex = customTemplateLayout?.getIndexAt(relativePos) ?: return true
                            // Index 0 is never a valid target in the custom list. The drop handler
                            // likewise treats target n as position n - 1.
                            if (targetIndex == 0) return true
                            val start = customTemplateLayout?.linearLayoutManager?.findFirstVisibleItemPosition()
                            val end = customTemplateLayout?.linearLayoutManager?.findLastVisibleItemPosition()
                            if (start != null && end != null) {
                                for (i in start..end) {
                                    val rowView = customTemplateLayout?.linearLayoutManager?.findViewByPosition(i)
                                    val betweenView = rowView?.findViewById<View?>(R.id.id_between_item)
                                    betweenView?.isSelected = (i == targetIndex)
                                }
                            }
                            val containerRect = Rect()
                            val recycler = customTemplateLayout?.templateRecycler
                            recycler?.getHitRect(containerRect)

                            if (containerRect.contains(relativePos.x.toInt(), relativePos.y.toInt())) {
                                val scrollPos = PointF(relativePos.x - containerRect.left, relativePos.y - containerRect.top)
                                val scrollRegion = resources.getDimension(R.dimen.noteedit_template_height) / 2
                                val canScrollUp = customTemplateLayout?.templateRecycler?.canScrollVertically(-1) ?: true
                                val canScrollDown = customTemplateLayout?.templateRecycler?.canScrollVertically(1) ?: true
                                when {
                                    scrollPos.y < scrollRegion && canScrollUp -> customTemplateLayout?.templateRecycler?.smoothScrollBy(0, -scrollRegion.toInt() * 2)
                                    scrollPos.y > (containerRect.height() - scrollRegion) && scrollPos.y < containerRect.height() && canScrollDown -> customTemplateLayout?.templateRecycler?.smoothScrollBy(0, scrollRegion.toInt() * 2)
                                }
                            }
                        }
                    }
                    else -> {}
                }
            }
            // A drop inside the list moves the dragged item to the target index and saves the
            // change. A favorite dropped outside the list resets the favorite drag.
            DragEvent.ACTION_DROP -> {
                when (dragListType) {
                    ListType.FAVORITE_LIST -> {
                        if (templateRect.contains(eventPos.x.toInt(), eventPos.y.toInt())) {
                            val relativePos = PointF(eventPos.x - templateRect.left, eventPos.y - templateRect.top)
                            val favoriteLayout = favoriteTemplateLayout ?: return true
                            val targetIndex = favoriteLayout.getIndexAt(relativePos)
                            // A negative index means the drop landed on no row. The highlight is
                            // cleared and nothing moves.
                            if (targetIndex < 0) {
                                favoriteLayout.clearSelection()
                                return true
                            }
                            // The key comes back through the listener as draggedFavoriteKey. A
                            // null key ends the drop without a move.
                            val curKey = favoriteLayout.listener?.key() ?: return true
                            TemplateFavoriteDataController.moveItem(
                                curKey,
                                targetIndex,
                                save = true,
                                onFinish = FavoriteMoveCallback(favoriteLayout)
                            )
                        } else resetFavoriteDrag()
                    }
                    ListType.CUSTOM_LIST -> {
                        if (customRect.contains(eventPos.x.toInt(), eventPos.y.toInt())) {
                            val relativePos = PointF(eventPos.x - customRect.left, eventPos.y - customRect.top)
                            val customLayout = customTemplateLayout ?: return true
                            val targetIndex = customLayout.getIndexAt(relativePos)
                            if (targetIndex <= 0) return true
                            // The snapshot is read before onRefresh, because onRefresh exits edit
                            // mode and sets customTemplateList to null.
                            val items = customLayout.customListener?.items() ?: return true
                            // Custom targets are offset by one. For example, a drop at index 3
                            // gives from = 2.
                            val from = targetIndex - 1
                            customLayout.customListener?.onRefresh()
                            TemplateCustomDataController.moveItems(
                                items.toMutableList(),
                                from,
                                shouldSave = true,
                                onFinish = RefreshTemplateAction(customLayout)
                            )
                        }
                    }
                    else -> {}
                }
            }
            // A favorite drag is fully reset. A custom drag only clears the dragging flag and
            // redraws, and edit mode stays open.
            DragEvent.ACTION_DRAG_ENDED -> {
                when (dragListType) {
                    ListType.FAVORITE_LIST -> resetFavoriteDrag()
                    ListType.CUSTOM_LIST -> {
                        customTemplateLayout?.setDragging(false)
                        customTemplateLayout?.listAdapter?.notifyDataSetChanged()
                    }
                    else -> {}
                }
            }
            else -> {
                // Any other action is logged with its coordinates.
                ValueUtils.logFormatted(arrayOf<Any>(event.x, event.y), 2, "ACTION_ELSE - %f, %f", "format(...)", "Drag Template")
            }
        }

        // Returning true keeps this view receiving the rest of the drag's events.
        return true
    }
    /**
     * Builds the cover list and the template list. The cover adapter's controller acts only in
     * onItemRemoved, where it makes that cover the selection and loads its thumbnail. isSelectable
     * is always false.
     */
    fun setupCoverSection() {
        val lifecycleOwner = this

        val selectionController = object: SelectionController {
            override fun onItemMoved(
                item: SectionItem,
                visibleIndex: Int
            ) {
            }
            override fun onItemRemoved(item: SectionItem) {
                val sectionIdx = item.sectionId
                // The section id and the index within that section locate the cover.
                val sectionIndex = item.selectedIndex

                CoverDataController.getItem(sectionIdx, sectionIndex)?.let {
                    selectedCover = it
                    val key = it.getThumbnailRes()
                    if (key == null) {
                        coverThumbnail?.setImageDrawable(null)
                    } else {
                        DrawingResources.loadThumbnailImage(context, key, coverThumbnail)
                    }
                }

            }

            override fun getSelectionMode(): String  = ""
            override fun onItemBounds(
                item: SectionItem,
                rect: Rect
            ) {
            }
            override fun onItemStateChanged(
                item: SectionItem,
                visibleIndex: Int
            ) {
            }
            override fun isSelectable(position: Int): Boolean {
                return false
            }
        }

        // Cover Section
        val coverAdapter = SectionAdapter(SectionType.SECTION_COVER, lifecycleOwner, selectionController)
        findViewById<RecyclerView>(R.id.section_cover_listview).also {
            it.adapter = coverAdapter
        }

        // Null covers are skipped, but the remaining ones keep their original index. If item 2 is
        // null, the ids are 0, 1 and 3.
        val newCoverSections = mutableListOf<SectionItem>()
        val sectionCount = CoverDataController.getSectionsCount()
        for (sectionId in 0 until sectionCount) {
            val sectionTitle = CoverDataController.getSectionTitle(sectionId)
            val itemCount = CoverDataController.getItemCount(sectionId)
            val coverItems = mutableListOf<ListItem>()

            for (sectionIndex in 0 until itemCount) {
                val item = CoverDataController.getItem(sectionId, sectionIndex) ?: continue
                coverItems += ListItem(sectionIndex.toLong(), item.name ?: "", type = SectionType.SECTION_COVER.ordinal, sectionId = sectionId, selectedIndex = sectionIndex, thumbnailRes = item.getThumbnailRes())
            }
            newCoverSections += SectionItem(sectionId, sectionTitle, coverItems, type = SectionType.SECTION_COVER.ordinal)
        }
        updateSectionAdapter(coverAdapter, newCoverSections, null)

        // Template Section
        val templateRecycler = findViewById<RecyclerView>(R.id.section_template_listview).apply {
            adapter = templateSectionAdapter
        }
        // The template list is filled after the adapter is attached.
        loadTemplateSections()
    }


    /**
     * A null path is ignored. Only notes and planners change the panel. Cover and template
     * selections are cleared, then taken from the note's thumbnail and from a template matched by
     * hash.
     */
    fun loadNote(filePath: String?) {
        if (filePath == null) return
        this.noteFileKey = filePath

        // 1. Retrieve the note item
        this.run {
            val item = DocumentManager.getItem(filePath, true)
            if (item != null && (item.isNote() || item.isPlanner())) {
                // Apply UI
                nameEditText?.setText(item.getName())
                selectedCover = null
                selectedTemplate = null
                previousTemplate = null
                val file = File(item.getThumbnailPath())
                // When the thumbnail file is missing, the cover image is left as it was.
                if (file.exists()) {
                    val nDoc = item.getDocument()
                    // With no document, or with a document that uses a cover, the note's own
                    // thumbnail is shown. Otherwise the no-cover item's image is shown.
                    if (nDoc == null || nDoc.isUseCover()) {
                        coverThumbnail?.setImageURI(Uri.fromFile(file))
                    }
                    else {
                        CoverDataController.getNoCoverItem()?.let {noCover ->
                            val imageResName = noCover.getThumbnailRes()
                            if (imageResName != null) {
                                DrawingResources.loadThumbnailImage(context, imageResName, coverThumbnail)
                            }
                        }
                    }
                }

                // The lookup key is the SHA-256 of the document name. A null name or hash becomes
                // an empty string, and when no template matches, all template fields stay null.
                val fileHash = FileUtils.fileSha256(item.getDocumentName() ?: "") ?: ""
                var getTemplateHash = TemplateDataProvider.getTemplateItemByHash(fileHash)
                getTemplateHash?.let {
                    val fileName = it.fileName
                    val subCategory = it.templateRelativePath
                    if (!showCachedThumbnail(fileName)) {
                        // Rendering errors are swallowed, so the old page thumbnail stays and the
                        // selection below is still set.
                        try {
                            val file = DrawingResources.getTemplateFile(
                                context, "$subCategory$fileName",
                                fileName
                            )
                            val copyright = it.copyright
                            val password = if (copyright != null && copyright.isNotEmpty()) {
                                CryptoHelper.decryptStored(null, copyright)
                            } else {
                                ""
                            }

                            DrawingResources.createThumbnailBitmap(file, password, DrawingResources.thumbnailWidth, DrawingResources.thumbnailHeight)
                                ?.let { bitmap -> pageThumbnail?.setImageBitmap(bitmap)}
                        } catch (e: Exception) {
                        }
                    }

                    // 현재 노트쓰기보기 탭에 적용된 템플릿을 미리보기에서 시작되게 합니다.
                    post(
                        ViewPostRunnable(
                            this,
                            20,
                            getTemplateHash
                        )
                    )

                    // The matched template becomes the shared key, the selection and the previous
                    // template together.
                    SlideUpShared.currentKey = it.fileName
                    selectedTemplate = it
                    this.previousTemplate = it
                }
            }
        }
    }
    /**
     * Marks the cover title and thumbnail as selected and shows only the cover list.
     * selectTemplateTab does the opposite.
     */
    fun selectCoverTab() {
        coverTitle?.isSelected = true
        templateTitle?.isSelected = false
        coverThumbnail?.isSelected = true
        pageThumbnail?.isSelected = false
        coverListView?.visibility = VISIBLE
        templateContainer?.visibility = GONE
    }
    fun selectTemplateTab() {
        coverTitle?.isSelected = false
        templateTitle?.isSelected = true
        coverThumbnail?.isSelected = false
        pageThumbnail?.isSelected = true
        templateContainer?.visibility = VISIBLE
        coverListView?.visibility = GONE
    }

    /**
     * Color and orientation changes rebuild the category's section at once. A size change opens a
     * balloon popup above the anchor, and the chosen size rebuilds the section through
     * TemplateSizeCallback. Other option types are ignored.
     */
    fun showTemplateOptionPopup(categoryIndex: Int,
                                colorOption: Int,
                                templateSize: String?,
                                orientationValue: Int,
                                anchor: Rect?,
                                optionType: OptionType
    )  {
        when (optionType) {
            OptionType.OPTION_COLOR,
            OptionType.OPTION_ORIENTATION -> {
                val templateList = TemplateDataController.getTemplateItemList(
                    categoryIndex,
                    TemplateItem.Color.fromValue(colorOption),
                    NotePageConfigureItem.Size.fromValue(templateSize),
                    NotePageConfigureItem.Orientation.fromValue(orientationValue)
                )
                updateTemplateSection(templateList, categoryIndex, colorOption, templateSize, orientationValue)
            }
            OptionType.OPTION_SIZE -> {
                val templateSizes = TemplateDataController.getCategorySizes(categoryIndex)

                // Without an anchor there is nowhere to place the popup.
                if (anchor == null) return
                val curTemplateSize = NotePageConfigureItem.Size.fromValue(templateSize)
                val position = BallonPopupContainer.Direction.TOP
                val callback = TemplateSizeCallback(categoryIndex, colorOption, orientationValue, this@NoteEditLayout, templateSize)

                val view = ballonPopupContainer?.inflateLayout(R.layout.ballon_template_size_selector_layout, ViewMetrics.screenSize, true) as? TemplateSizeSelectorLayout
                if (view == null) return
                view.setTemplateSizeList(templateSizes)
                view.curTemplateSize = curTemplateSize

                // Finds the current size's position by identity, or -1 when it is absent. For
                // example, sizes [A, B, C] with current B give 1.
                val selectItem = Ref.IntRef()
                selectItem.element = -1
                for (i in 0 until view.templateSizes.size) {
                    val value = view.templateSizes.getOrNull(i) as NotePageConfigureItem.Size?
                    if (value == null || value !== view.curTemplateSize) continue
                    selectItem.element = i
                    break
                }

                view.post(DispatchTask(selectItem, 14, view))
                view.setListener(callback)

                val baseRect = Rect()
                getGlobalVisibleRect(baseRect)

                // The height is one item height per size plus 8 dp. For example, three 40-px items
                // at density 2 give 120 + 16 = 136.
                val totalHeight = resources.getDimension(R.dimen.note_edit_template_sizeitem_height) * templateSizes.size.toFloat() +
                        ViewMetrics.scaleByDensity(8)
                // The anchor moves from screen space into this layout's space. Anchor
                // (500,900,560,960) with this layout's top-left at (0,100) becomes
                // (500,800,560,860).
                val totalRect = Rect(anchor.left - baseRect.left, anchor.top - baseRect.top, anchor.right - baseRect.left, anchor.bottom - baseRect.top)

                val popupWidth = DrawingResources.ballonPopupWidth.toFloat()
                val popupSize = SizeF(popupWidth, totalHeight)
                val container = ballonPopupContainer
                if (position != null) {
                    // The popup opens on the TOP side of the translated anchor.
                    container?.showWithDirection(position, totalRect, view, popupSize)
                } else {
                    container?.show(totalRect, popupSize, view)
                }
            }

            else -> {}
        }
    }
    @SuppressLint("NotifyDataSetChanged")
    fun setupTemplateTabs() {
        templateTab?.run {
            isSelected = true
            setTypeface(null, Typeface.BOLD)
        }
        favoriteTemplateTab?.run {
            isSelected = false
            setTypeface(null, Typeface.NORMAL)
        }
        customTemplateTab?.run {
            isSelected = false
            setTypeface(null, Typeface.NORMAL)
        }
        templateListView?.visibility = VISIBLE
        favoriteTemplateLayout?.visibility = GONE
        customTemplateLayout?.visibility = GONE

        templateSectionAdapter.notifyDataSetChanged()
    }
    /**
     * Rebuilds one category's section for the given color, size and orientation. Item order in the
     * section follows the order in the templates list, and a null list gives an empty section.
     */
    fun updateTemplateSection(templates: List<TemplateItem>?,categoryIndex: Int, colorOption: Int, templateSize: String?, orientationValue: Int) {
        val sectionTitle = TemplateDataController.getSectionTitle(categoryIndex)
        val templateItems = mutableListOf<ListItem>()
        templates?.forEachIndexed { sectionIndex, item ->
            var password: String? = null
            if (item.copyright != null) {
                val temp = item.copyright!!.toCharArray()
                password = String(temp)
            }

            templateItems += ListItem(
                sectionIndex.toLong(),
                item.name ?: "",
                type = SectionType.SECTION_TEMPLATE.ordinal,
                sectionId = categoryIndex,
                selectedIndex = sectionIndex,
                fileName = item.fileName,
                password = password,
                subCategory = item.subCategory,
                isPlanner = item.isPlanner
            )
        }
        // The section also records the chosen color, size and orientation.
        val newSection = SectionItem(categoryIndex, sectionTitle, templateItems, type = SectionType.SECTION_TEMPLATE.ordinal, archiveKey = TemplateDataController.getSectionKey(categoryIndex), color = colorOption, property = templateSize, orientation = orientationValue)
        // The section with the same category id is replaced, so the list must already hold it.
        // loadTemplateSections fills it first.
        val position = templateSectionList.indexOfFirst { it.sectionId == categoryIndex }
        if (position < 0) return
        templateSectionList[position] = newSection
        // Only the replaced row is redrawn.
        updateSectionAdapter(templateSectionAdapter, templateSectionList, position)
    }
    fun setActionListener(listener: ActionListener?) {
        this.actionListener = listener
    }

    /**
     * The custom layout gets the same modal layout.
     */
    fun setModalPopupLayout(modal: ModalPopupContainerLayout?) {
        this.modalRef = WeakReference(modal)
        customTemplateLayout?.setModalPopupLayout(modal)
    }

    /**
     * Rebuilds every template section with yellow, standard size and portrait. Section ids stay
     * equal to the controller's indexes, so when a planner section is skipped, the list positions
     * and ids stop matching. For example, with section 2 skipped, section 3 sits at position 2.
     */
    fun loadTemplateSections() {
        if (templateSectionList.isNotEmpty()) {
            templateSectionList.clear()
        }
        val sectionCount = TemplateDataController.getSectionsCount()
        for (sectionId in 0 until sectionCount) {
            val sectionTitle = TemplateDataController.getSectionTitle(sectionId)
            // Do not display Planner template
            if (sectionTitle.startsWith("Planner", ignoreCase = true) || sectionTitle.startsWith("Sanrio Planner", ignoreCase = true)) continue

            val templateItems = mutableListOf<ListItem>()
            TemplateDataController.getTemplateItemList(sectionId, TemplateItem.Color.YELLOW, NotePageConfigureItem.Size.STANDARD, NotePageConfigureItem.Orientation.PORTRAIT)
                ?.forEachIndexed { idx, item ->
                    var password: String? = null
                    if (item.copyright != null) {
                        password = String(item.copyright!!.toCharArray())
                    }
                    templateItems += ListItem(
                        idx.toLong(),
                        item.name ?: "",
                        type = SectionType.SECTION_TEMPLATE.ordinal,
                        sectionId = sectionId,
                        selectedIndex = idx,
                        fileName = item.fileName,
                        password = password,
                        subCategory = item.subCategory,
                        isPlanner = item.isPlanner
                    )
                    // Meeting this content id marks its section as standard if it is not already.
                    if (item.contentId == "template.belvirix.paper2023") {
                        if (!TemplateDataController.sections[sectionId].isStandard) {
                            TemplateDataController.sections[sectionId].legacyStandardChange(true)
                        }
                    }
                }
            val section = SectionItem(sectionId, sectionTitle, templateItems, type = SectionType.SECTION_TEMPLATE.ordinal, archiveKey = TemplateDataController.getSectionKey(sectionId))
            templateSectionList += section
        }
        updateSectionAdapter(templateSectionAdapter, templateSectionList, null)
    }
    /**
     * Inside WritingViewActivity, unless the controller is meant for a direct child, the custom
     * layout gets the controller's inner slide-up layout. Otherwise it gets the controller itself.
     */
    fun setSlideController(controller: SlideActionController?, setForDirectChild: Boolean) {
        this.slideController = controller
        if (context is WritingViewActivity && !setForDirectChild) {
            this.customTemplateLayout?.setSlideActionController(controller?.getInnerSlideupLayout())
        }else this.customTemplateLayout?.setSlideActionController(controller)
    }
    /**
     * When no premium template is present, the first three store products under "Template" become
     * a section with id 998. A product is kept only when its first background image is a string,
     * and its title falls back to "Premium". The alert footer and a full refresh follow in every
     * case.
     */
    fun loadPremiumSection() {
        if (!TemplateDataController.isExistPremiumTemplate()) {
            val mList = StoreLauncher.productDetailsMap["Template"] as List<*>? ?: return
            val premiumList = mList.take(3)
            val premiumItems = mutableListOf<ListItem>()
            premiumList.forEach { info ->
                val productInfo = info as ProductDetailsItem
                val backgroundImage = productInfo.prodBackgroundList[0]
                val productTitle = productInfo.prodTitle[0]
                if (backgroundImage is String) {
                    premiumItems += ListItem(998, productTitle as? String ?: "Premium", type = SectionType.NONE.ordinal, sectionId = 998, selectedIndex = 998, imageUrl = backgroundImage)
                }
            }
            val premiumSection = SectionItem(998, "Premium", premiumItems, type = SectionType.NONE.ordinal)
            templateSectionList.add(premiumSection)
        }
        addPremiumAlertSection()
        updateSectionAdapter(templateSectionAdapter, templateSectionList, null)
    }
    /**
     * onDown switches tabs when the touch lands on the other thumbnail. onLongPress starts the
     * magnifier on the thumbnail that is selected.
     */
    inner class GestureListener:GestureDetector.SimpleOnGestureListener() {
        override fun onDown(event: MotionEvent): Boolean {
            // Click Thumbnail
            if (pageThumbnail?.isSelected ?: true) {
                if (isTouchInsideView(this@NoteEditLayout, event, coverThumbnail!!, false))
                    selectCoverTab()
            } else {
                if (isTouchInsideView(this@NoteEditLayout, event, pageThumbnail!!, false))
                    selectTemplateTab()
            }
            return true
        }
        override fun onLongPress(event: MotionEvent) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
            magnifierTouchListener = MagnifierTouchListenerImpl()
            // Ends without a magnifier when the chosen thumbnail is missing.
            val view = if (pageThumbnail?.isSelected ?: true) pageThumbnail ?: return else coverThumbnail ?: return
            setMagnifierBuilderView(this@NoteEditLayout, view)
        }
    }

    /**
     * Shows the magnifier while the touch stays within the padded bounds and updates it when the
     * touch leaves them. On up or cancel it dismisses the magnifier and puts the normal thumbnail
     * listener back.
     */
    inner class MagnifierTouchListenerImpl: View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
            event ?: return true
            view ?: return true
            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    if (isTouchInsideView(this@NoteEditLayout, event, view, true)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            val location = IntArray(2)
                            view.getLocationOnScreen(location)
                            // The magnifier takes coordinates relative to the view. A view at
                            // screen (100,300) with a touch at (150,340) gives (50,40).
                            magnifier.show(event.rawX - location[0], event.rawY - location[1])
                        }
                    } else {
                        magnifier.update()
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
                    magnifier.dismiss()
                    view.setOnTouchListener(null)
                    view.setOnTouchListener(ThumbnailTouchListener(this@NoteEditLayout))
                }
            }
            return true
        }
    }

    /**
     * Keeps the category, color and orientation that were in effect when the popup opened. A
     * selected size rebuilds that category's section with only the size changed.
     */
    class TemplateSizeCallback(val categoryIndex: Int, val colorOption: Int, val orientationValue: Int, val layout: NoteEditLayout, val templateSize: String?): TemplateSizeSelector.SizeSelectionListener {
        override fun getCurrentSize(): NotePageConfigureItem.Size = NotePageConfigureItem.Size.fromValue(templateSize)

        override fun onSizeSelected(templateSize: NotePageConfigureItem.Size) {
            val templateList = TemplateDataController.getTemplateItemList(categoryIndex, TemplateItem.Color.fromValue(colorOption), templateSize, NotePageConfigureItem.Orientation.fromValue(orientationValue))
            layout.updateTemplateSection(templateList, categoryIndex, colorOption, templateSize.value, orientationValue)
        }

    }
}
