/*
 * Runs the custom-template tab: a grid of user-made templates loaded from
 * TemplateCustomDataController, plus the flow that adds a template from a picked PDF or image.
 * reloadCustomTemplateList copies the stored entries into the adapter. importPdfTemplate copies
 * the PDF and renders its first page through PdfProcessor, and finishRenderingTask then opens the
 * naming form in the slide-up controller. The adapter holds selection and favorite flags, and
 * layoutManager and templateListView exist only after onFinishInflate. Forms and the password
 * prompt show only once setSlideActionController and setModalPopupLayout have supplied their
 * containers; otherwise those paths return without showing anything.
 */
package com.belvirix.flexcilnote.ui.template

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import app.control.DrawingResources
import app.control.FileUtils
import app.control.ViewMetrics
import app.fileimport.FileImportCallback
import app.pdf.session.FileHelper
import app.pdfpicker.FileImportListener
import app.pdf.processing.PdfProcessingHost
import app.template.DocumentPasswordCallback
import app.template.TemplateAddCallback
import app.template.TemplateCameraCallback
import app.template.TemplateCustomListAdapter
import app.template.TemplateCustomListItem
import app.template.TemplateCustomListener
import app.template.TemplateListListener
import app.template.TemplatePdfRenderCallback
import app.template.TemplateUriPickCallback
import app.drawing.model.StoragePaths
import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.androidpdfium.PdfError
import com.belvirix.androidpdfium.PdfProcessor
import com.belvirix.androidpdfium.PdfProcessorConfiguration
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.GridRecyclerView
import com.belvirix.flexcilnote.ui.GridTemplateListRecyclerView
import com.belvirix.flexcilnote.ui.ballonpopup.BallonPopupContainer
import com.belvirix.flexcilnote.ui.modalpopup.ModalPopupContainerLayout
import com.belvirix.flexcilnote.ui.modalpopup.password.DocumentPasswordLayout
import com.belvirix.flexcilnote.ui.publicdata.TemplateCustomDataController
import com.belvirix.flexcilnote.ui.slideup.SlideUpContentController
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.UUID
import kotlin.math.max

class TemplateCustomLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * Found in onFinishInflate; it stays null until then, so hit-testing returns -1 before
     * inflation.
     */
    var templateListView: GridTemplateListRecyclerView? = null
    /**
     * Replaced in onFinishInflate by a one-column grid; the visible-row loops below do nothing
     * while it is null.
     */
    var layoutManager : GridLayoutManager? = null
    /**
     * Created eagerly, so items and selection state exist before the view is inflated.
     */
    val customTemplateListAdapter: TemplateCustomListAdapter = TemplateCustomListAdapter(context, TemplateListListener(this))
    var listener: TemplateCustomListener? = null
        private set

    fun setListener(listener: TemplateCustomListener?) {
        this.listener = listener
    }
    /**
     * Looked up in onFinishInflate; both forwarding listeners hide it after passing on a pick
     * result.
     */
    var ballonPopupContainer: BallonPopupContainer? = null
    @JvmField
    var slideActionController: SlideUpContentController? = null

    fun setSlideActionController(controller: SlideUpContentController?) {
        slideActionController = controller
    }
    /**
     * A weak reference, so this tab does not keep the modal container alive; once it is cleared,
     * the password prompt is skipped.
     */
    private var modalPopupLayoutRef: WeakReference<ModalPopupContainerLayout?>? = null

    /**
     * Has no storage of its own: it reads and writes the adapter's selectionMode, which
     * clearSelection also resets.
     */
    var editMode: Boolean
        get() {
            return customTemplateListAdapter.selectionMode
        }
        set(value) {
            customTemplateListAdapter.selectionMode = value
        }

    // The names the note editor and its listeners use for the parts above.
    val customListener: TemplateCustomListener? get() = listener
    val listAdapter: TemplateCustomListAdapter get() = customTemplateListAdapter
    val templateListAdapter: TemplateCustomListAdapter get() = customTemplateListAdapter
    val linearLayoutManager: GridLayoutManager? get() = layoutManager
    val templateRecycler: GridTemplateListRecyclerView? get() = templateListView
    val modalPopupContainerRef: WeakReference<ModalPopupContainerLayout?>? get() = modalPopupLayoutRef

    /**
     * The JVM name keeps this getter from clashing with the getSelectedItemsCount() function,
     * which has the same JVM signature.
     */
    @get:JvmName("selectedItemsCountValue")
    val selectedItemsCount: Int get() = getSelectedItemsCount()

    /** The list slot under [point] (in this layout's coordinates); see [findItemIndexAt]. */
    fun getIndexAt(point: PointF): Int = findItemIndexAt(point)

    /** Unmarks every selected custom template. */
    fun clear() = clearSelection()

    /** Opens the naming form to rename [item], showing its thumbnail [bitmap]. */
    fun showTemplatePreview(bitmap: android.graphics.Bitmap?, item: TemplateCustomListItem?) {
        // Returns without doing anything when no slide-up controller is set or the found view is
        // not a TemplateCreateCustomLayout.
        val form = slideActionController?.findViewGroup(R.layout.template_create_custom_layout) as? TemplateCreateCustomLayout
            ?: return
        form.previewImage?.setImageBitmap(bitmap)
        form.setEditCustomTemplateItem(item)
        // A fresh TemplateAddCallback is attached on every open, replacing any earlier one.
        form.listener = TemplateAddCallback(this)
        slideActionController?.showContent(form, true, false)
    }

    fun setModalPopupLayout(modalPopup: ModalPopupContainerLayout?) {
        modalPopupLayoutRef = WeakReference(modalPopup)
    }

    /**
     * Passes each image-pick outcome on to the delegate. Cancel, files and name results then close
     * the balloon popup, while onDone and saveState leave it open.
     */
    class ForwardingImageListener(private val popupContainer: BallonPopupContainer?,
                                  delegate: TemplateCameraCallback?
    ) : ListListener {
        private val delegate: FileImportCallback? = delegate

        override fun onFilesSelected(files: List<File>) {
            delegate?.onFilesSelected(files)
            popupContainer?.hidePopup()
        }
        override fun onCancel() {
            delegate?.onCancel()
            popupContainer?.hidePopup()
        }
        override fun onDone() {
            delegate?.onDone()
        }
        override fun onNameEntered(err: String) {
            delegate?.onNameEntered(err)
            popupContainer?.hidePopup()
        }
        /**
         * Gives null when there is no delegate.
         */
        override fun saveState(): Bundle? {
            return delegate?.saveState()
        }
    }

    /**
     * Passes each PDF-pick outcome on to the delegate and then always closes the balloon popup.
     */
    class ForwardingFileListener(private val popupContainer: BallonPopupContainer?,
                                 delegate: TemplateUriPickCallback?) : DragListener {
        private val delegate: FileImportListener? = delegate

        override fun onFilesSelected(uriList: ArrayList<*>) {
            delegate?.onFilesSelected(uriList)
            popupContainer?.hidePopup()
        }
        override fun onImportCancelled() {
            delegate?.onImportCancelled()
            popupContainer?.hidePopup()
        }
        override fun onImportError(err: String) {
            delegate?.onImportError(err)
            popupContainer?.hidePopup()
        }
        override fun onUriPicked(uri: Uri) {
            delegate?.onUriPicked(uri)
            popupContainer?.hidePopup()
        }
    }

    /**
     * Both callbacks are bound to this layout, so their results come back here.
     */
    val imageProviderListenerImpl = TemplateCameraCallback(this)
    val fileProviderListenerImpl = TemplateUriPickCallback(this)

    /** Receives the picked image for a new custom template; the note editor hands it to the image picker. */
    interface ListListener : FileImportCallback

    /** Receives the picked PDF for a new custom template; the note editor hands it to the file picker. */
    interface DragListener : FileImportListener

    /** The first page of an imported PDF is rendered to [previewPath]; the naming form opens for it. */
    fun finishRenderingTask(previewPath: String, pdfPath: String) {
        // Posting runs the form opening through this view's message queue on the UI thread, so
        // this may be called from any thread.
        post { showCreateCustomLayout(this, previewPath, pdfPath) }
    }

    @SuppressLint("NotifyDataSetChanged")
    /** Reloads the custom templates, as the note editor's custom tab asks when it opens. */
    fun refreshTemplates() = reloadCustomTemplateList()

    /**
     * Rebuilds every item from the stored list. Ids are list positions, so an id changes when
     * entries are removed or reordered. New item objects replace the old ones, and the full
     * notifyDataSetChanged rebinds every row.
     */
    public fun reloadCustomTemplateList() {
        val itemList = ArrayList<TemplateCustomListItem>()
        val tempCustomDataList = TemplateCustomDataController.templateCustom.list
        for (index in tempCustomDataList.indices) {
            val data = tempCustomDataList[index]
            var cpStr: String? = null
            if (data.copyright != null) {
                cpStr = kotlin.text.String(data.copyright!!.toCharArray())
            }
            val key = data.key
            var name = ""
            // A missing name becomes the empty string.
            if (data.name != null) {
                name = data.name!!
            }
            val item = TemplateCustomListItem(
                id = index.toLong(),
                key = key,
                name = name,
                assetFilename = data.fileName,
                assetCopyrighter = cpStr,
                isPlanner = data.isPlanner,
                isCustomTemplate = data.isCustomTemplate
            )
            itemList.add(item)
        }

        // apply returns the adapter, so notifyDataSetChanged runs on it after the swap.
        customTemplateListAdapter.apply {
            items.clear()
            items.addAll(itemList)
        }.notifyDataSetChanged()
    }

    /**
     * Counts the adapter's selectedKeys, not the isSelected flags on the items.
     */
    fun getSelectedItemsCount(): Int {
        return customTemplateListAdapter.selectedKeys.size
    }

    /**
     * Unmarks rows that are on screen at once, then clears the flag on every item. With an empty
     * list both positions are -1, and the single lookup finds no view.
     */
    public fun clearSelection() {
        val startIndex = layoutManager?.findFirstVisibleItemPosition()
        val endIndex = layoutManager?.findLastVisibleItemPosition()
        if (startIndex != null && endIndex != null) {
            for (index in startIndex..endIndex) {
                layoutManager?.findViewByPosition(index)?.apply {
                    findViewById<View>(R.id.id_between_item)?.apply {
                        this.isSelected = false
                    }
                }
            }
        }

        // Besides clearing the item flags, this leaves selection mode, hides favorites, and
        // rebinds all rows.
        customTemplateListAdapter.apply {
            for (item in items) {
                item.isSelected = false
            }
        }.apply {
            selectionMode = false
            favoriteVisible = false
        }.notifyDataSetChanged()
    }

    /**
     * Gives the visible slot under point, or -1 if the point is outside the list or matches no
     * row. The point is moved into the list's frame, then into each row's frame, by subtracting
     * hit-rect origins.
     */
    public fun findItemIndexAt(point: PointF): Int {
        val rect = Rect()
        templateListView?.apply {
            getHitRect(rect)
        }
        if (rect.contains(point.x.toInt(), point.y.toInt())) {
            val resultPoint = PointF(point.x - rect.left, point.y - rect.top)

            val startIndex = layoutManager?.findFirstVisibleItemPosition()
            val endIndex = layoutManager?.findLastVisibleItemPosition()
            if (startIndex != null && endIndex != null) {
                // Rows are tested in visible order and the first hit wins. Because hit areas are
                // widened, neighbours overlap and the earlier row takes the shared strip.
                for (index in startIndex..endIndex) {
                    layoutManager?.findViewByPosition(index)?.apply {
                        val senderRect = Rect()
                        this.getHitRect(senderRect)
                        val senderPoint = PointF(resultPoint.x - senderRect.left, resultPoint.y - senderRect.top)

                        val view = findViewById<View>(R.id.id_between_item)
                        if (view != null) {
                            // When a spacer view is missing, the spacing falls back to 6 dp.
                            val paddingLeft = findViewById<View>(R.id.id_space1)?.width ?: (6 * ViewMetrics.density).toInt()
                            val paddingRight = findViewById<View>(R.id.id_space2)?.width ?: (6 * ViewMetrics.density).toInt()
                            val viewRect = Rect()
                            view.getHitRect(viewRect)

                            // widen the hit area by one item width plus the spacing on each side
                            val viewWidth = viewRect.width()
                            // Example: a 100 px item with 6 px spacers becomes 312 px wide,
                            // reaching 106 px past each edge.
                            viewRect.left = viewRect.left - viewWidth - paddingLeft
                            viewRect.right = viewRect.right + viewWidth + paddingRight

                            if (viewRect.contains(senderPoint.x.toInt(), senderPoint.y.toInt())) {
                                return index
                            }
                        }
                    }
                }
            }
        }

        return -1
    }

    /**
     * Only sets the adapter flag; no rebind is requested here.
     */
    fun setDragging(isDragging: Boolean) {
        customTemplateListAdapter.apply {
            favoriteVisible = isDragging
        }
    }

    /**
     * The children exist only from here on, so all view lookups and list wiring happen in this
     * method.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        ballonPopupContainer = findViewById<View>(R.id.custom_template_tab_ballon_popup_container) as? BallonPopupContainer

        templateListView = findViewById(R.id.custom_template_listview)
        val cW = DrawingResources.noteEditTemplateWidth
        val cS = DrawingResources.noteEditItemSpace
        // Each grid column is sized to the template width plus the between-item space and the item
        // space.
        templateListView?.gridItemWidth = cW + DrawingResources.noteEditItemBetweenSpace + cS
        layoutManager = GridLayoutManager(context, 1) // 처음에는 1개 컬럼으로 시작
        templateListView?.layoutManager = layoutManager

        // Left padding takes up the column slack, clamped at 0, and right padding is fixed.
        // Example: list 900, span 3 → column 300. With cW 200, cS 10 and a between space of 20,
        // the left padding is 70 and the right padding is 30.
        templateListView?.updateGridSpanCountListener = object: GridRecyclerView.SpanCountListener {
            override fun onSpanCountChanged(listWidth: Int, newSpanCount: Int) {
                val canvasWidth = (listWidth / newSpanCount.toFloat()).toInt()
                val tempW = canvasWidth - cW - cS - DrawingResources.noteEditItemBetweenSpace
                val paddingL = (max(0f, tempW)).toInt()
                val paddingR = (DrawingResources.noteEditItemBetweenSpace + cS).toInt()
                templateListView?.setPadding(paddingL, 0, paddingR, 0)
            }
        }

        templateListView?.apply {
            // The adapter is attached only after the layout manager and span listener are in
            // place.
            adapter = customTemplateListAdapter
        }
    }

    companion object {
        @JvmField
        val NONE = 0

        /**
         * Does nothing when filePath is null or empty. Otherwise it copies the PDF, opens the
         * copy, and hands page 0 to PdfProcessor. TemplatePdfRenderCallback receives the document
         * and all three paths. On failure it either prompts for a password or deletes the files
         * and returns.
         */
        @JvmStatic
        fun importPdfTemplate(
            templateCustomLayout: TemplateCustomLayout,
            filePath: String?,
            newImagePath: String,
            password: String?
        ) {
            // Random uppercase UUID names with _t and _tmp suffixes keep repeated imports from
            // overwriting each other.
            val originalImagePath = StoragePaths.templateAssetsPath + "/" + UUID.randomUUID().toString().uppercase(Locale.ROOT) + "_t"

            val copiedFilePath = StoragePaths.templateAssetsPath + "/" + UUID.randomUUID().toString().uppercase(Locale.ROOT) + "_tmp"

            if (filePath != null && filePath.isNotEmpty()) {
                try {
                    FileUtils.copyFile(filePath, copiedFilePath, "addCustomTemplate_file", true)
                    // Released by TemplatePdfRenderCallback, or by either catch branch below.
                    FileHelper.acquireFilePath(copiedFilePath)

                    // A null password is passed as an empty string.
                    val pdfDocument = PdfDocument(copiedFilePath, password ?: "", true)
                    val pdfProcessHost = PdfProcessingHost(TemplatePdfRenderCallback(templateCustomLayout, newImagePath, pdfDocument, copiedFilePath, originalImagePath))

                    val pdfProcessorConfiguration = PdfProcessorConfiguration(null).also {
                        // Only page 0 of the document is put into the configuration.
                        it.importPageList(0, pdfDocument, listOf(0))
                    }

                    PdfProcessor(pdfProcessorConfiguration).apply {
                        delegate = pdfProcessHost
                    }.processDocument()
                } catch (e: PdfError) {
                    // The path lock is released before either branch handles the error.
                    FileHelper.releaseFilePath(copiedFilePath)
                    // error code 4: the document needs a password
                    if (e.errorCode.value == 4) {
                        // The copied file is kept for DocumentPasswordCallback to reopen. With no
                        // modal container or a failed inflation, it returns without a prompt.
                        val modalLayout = templateCustomLayout.modalPopupLayoutRef?.get()
                        val popupContentView = modalLayout?.inflateContent(R.layout.modal_popup_pdfpassword) as? DocumentPasswordLayout
                            ?: return

                        // The title is the text after the last slash; a path with no slash gives
                        // the whole path, since lastIndexOf returns -1.
                        popupContentView.title = filePath.substring(filePath.lastIndexOf("/") + 1)
                        popupContentView.popupListener = DocumentPasswordCallback(
                            templateCustomLayout,
                            copiedFilePath,
                            popupContentView,
                            filePath
                        )

                        templateCustomLayout.modalPopupLayoutRef?.get()?.showContent(popupContentView, DrawingResources.passwordPopupSize)
                    } else {
                        // For any other PDF error, the copy, the caller's preview image and the
                        // reserved image path are deleted when present.
                        File(copiedFilePath).apply {
                            if (this.exists()) {
                                this.delete()
                            }
                        }
                        File(newImagePath).apply {
                            if (this.exists()) {
                                this.delete()
                            }
                        }
                        File(originalImagePath).apply {
                            if (this.exists()) {
                                this.delete()
                            }
                        }

                        return
                    }
                } catch (e: Exception) {
                    FileHelper.releaseFilePath(copiedFilePath)
                    File(copiedFilePath).apply {
                        if (this.exists()) {
                            this.delete()
                        }
                    }
                    File(newImagePath).apply {
                        if (this.exists()) {
                            this.delete()
                        }
                    }
                    File(originalImagePath).apply {
                        if (this.exists()) {
                            this.delete()
                        }
                    }

                    return
                }
            }
        }

        /**
         * Opens the naming form for a new or edited template. The image is set only when a path is
         * given, so an earlier image stays otherwise. The PDF path is always overwritten, so null
         * clears it.
         */
        @JvmStatic
        fun showCreateCustomLayout(
            templateCustomLayout: TemplateCustomLayout,
            newImagePath: String?,
            originalFilePath: String? = null,
            customTemplateItem: TemplateCustomListItem? = null
        ) {
            val addCustomTemplateLayout = templateCustomLayout.slideActionController?.findViewGroup(R.layout.template_create_custom_layout) as? TemplateCreateCustomLayout
                ?: return

            addCustomTemplateLayout.apply {
                newImagePath?.let { setCustomTemplateImage(it) }
                this.originalPdfFilePath = originalFilePath
                setEditCustomTemplateItem(customTemplateItem)
                listener = TemplateAddCallback(templateCustomLayout)
            }

            templateCustomLayout.slideActionController?.showContent(addCustomTemplateLayout, true, false)
        }
    }
}
