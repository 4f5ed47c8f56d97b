package com.belvirix.flexcilnote.pdfNavigation

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.braronor.callbacks.PdfPageMovingInfo
import app.listener.SectionRefreshListener
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.ui.DefaultProcessingProgressLayout
import com.belvirix.flexcilnote.ui.slideup.NoteEditOptionLayout
import com.belvirix.flexcilnote.ui.slideup.SlideUpContentController
import com.belvirix.flexcilnote.ui.template.TemplateCustomLayout
import java.lang.ref.WeakReference

/**
 * The editor's navigator: holds the files list and the pages grid side by side, the processing
 * overlay their long actions show, and the keys of documents changed while it is open (handed to
 * the host when the panel hides).
 */
class PDFFilesNavigationContainerMain(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    companion object {
        /** Position used when a request names no page. */
        const val DEFAULT_INDEX = -1
    }

    /** A refresh posted back onto the container's thread. */
    fun interface PagesRefreshAction {
        operator fun invoke()
    }

    /** What the pages grid asks of the navigator's host. */
    interface FileNavigationListener {
        fun getPageMoveInfo(): PdfPageMovingInfo?
        fun onDismiss()
    }

    /** Work the navigator hands to its host (templates, registration, the files changed). */
    interface NavigationActionListener {
        fun applyTemplate(listener: TemplateCustomLayout.ListListener)
        fun selectTemplateOption(listener: TemplateCustomLayout.DragListener)
        fun refresh()
        /** Asks whether a new template may be applied; the answer comes through [listener]. */
        fun canOpen(documentName: String, templateName: String, listener: NoteEditOptionLayout.ActionListener): Boolean
        fun deleteItems(documentKeys: MutableList<String>)
        /** Shows the registration/purchase prompt; [listener] refreshes the sections after it. */
        fun requestRegistration(listener: SectionRefreshListener?)
    }

    var navigationActionListener: NavigationActionListener? = null
    var slideUpController: SlideUpContentController? = null
    var modalPopupLayoutReference: WeakReference<ViewGroup>? = null
    var pagesNavigationLayout: PDFPagesNavigationLayout? = null
    var filesNavigationLayout: PDFFilesNavigationLayout? = null
    private var processingLayout: DefaultProcessingProgressLayout? = null

    /** Keys of the documents and pages changed while the navigator is open. */
    val documentKeys = ArrayList<String>()

    /** Root folder of the files list to restore on its next refresh. */
    @set:JvmName("assignFileNavListRootKey")
    var fileNavListRootKey: String? = null

    fun setFileNavListRootKey(rootKey: String?) {
        fileNavListRootKey = rootKey
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The parts are found by type: the layout names no ids for them.
        pagesNavigationLayout = findChild(this, PDFPagesNavigationLayout::class.java)
        filesNavigationLayout = findChild(this, PDFFilesNavigationLayout::class.java)
        processingLayout = findChild(this, DefaultProcessingProgressLayout::class.java)
    }

    private fun <T : View> findChild(group: ViewGroup, type: Class<T>): T? {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (type.isInstance(child)) return type.cast(child)
            if (child is ViewGroup) findChild(child, type)?.let { return it }
        }
        return null
    }

    /**
     * Opens the template picker for [fileKey] at [pos]; [onSelected] gets the chosen template
     * name. [after] places the page after [pos].
     */
    fun loadPages(fileKey: String, pos: Int, before: ArrayList<String>, after: Boolean, onSelected: (String) -> Unit) {
        val activity = context as? WritingViewActivity ?: return
        WritingViewActivity.selectPageTemplate(activity, fileKey, pos, after, onSelected) {}
    }

    fun requestRegistration(listener: SectionRefreshListener?) {
        navigationActionListener?.requestRegistration(listener)
    }

    /** Shows the processing overlay with message [msgId]; [cancellable] shows its cancel button. */
    fun showProgress(msgId: Int, cancellable: Boolean) {
        showProcessingMessage(resources.getString(msgId))
        if (!cancellable) processingLayout?.setCancelActionListener(null)
    }

    fun showProcessingMessage(message: String) {
        processingLayout?.let {
            it.setMessage(message)
            it.visibility = View.VISIBLE
        }
    }

    fun setProcessingMessage(message: String) {
        processingLayout?.setMessage(message)
    }

    fun setProcessingCancelListener(listener: View.OnClickListener?) {
        processingLayout?.setCancelActionListener(listener)
    }

    /**
     * Ends the processing state: the overlay goes away (faded out when [animated]) and its cancel
     * listener is dropped.
     */
    fun setProcessingActive(animated: Boolean) {
        val layout = processingLayout ?: return
        layout.setCancelActionListener(null)
        if (animated) {
            layout.animate().alpha(0f).withEndAction {
                layout.visibility = View.GONE
                layout.alpha = 1f
            }.start()
        } else {
            layout.visibility = View.GONE
        }
    }

    /** Closes the navigator, faded out when [animated]. */
    fun hide(animated: Boolean) {
        if (animated) {
            animate().alpha(0f).withEndAction {
                visibility = View.GONE
                alpha = 1f
            }.start()
        } else {
            visibility = View.GONE
        }
    }
}
