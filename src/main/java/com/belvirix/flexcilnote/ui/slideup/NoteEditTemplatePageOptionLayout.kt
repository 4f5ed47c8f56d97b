/*
 * Modal for changing the template of a note's pages: it shows the current and the chosen template
 * and warns when they differ. Its change button pushes a NoteEditTemplateOptionLayout onto the
 * same ModalController, passing on the action listener and the destination template from
 * TemplateDataProvider. setDstImage records selectedTemplate and shows the caution description
 * when some entry of pageConfigureItems differs from it in orientation or size, or when pageEdit
 * is set. Dismissing from outside calls the listener's onApply, as in NoteEditOptionLayout, and
 * cancel pops only this page.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.content.Context
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ShadowImageView
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataController
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataProvider
import com.belvirix.flexcilnote.ui.publicdata.TemplateItem
import app.control.DrawingResources
import app.control.ViewMetrics
import app.modal.ModalContent
import app.popup2.Dismissable
import app.popup2.ModalController
import java.io.File
import java.util.Locale

class NoteEditTemplatePageOptionLayout : RelativeLayout, ModalContent, Dismissable {

    /**
     * The pages that setDstImage compares with the chosen template's orientation and size.
     */
    private val pageConfigureItems = ArrayList<TemplateItem>()
    var dstImageView: ShadowImageView? = null
    var srcImageView: ShadowImageView? = null
    var srcImageViewPlain: ImageView? = null

    @JvmField var actionListener: NoteEditOptionLayout.ActionListener? = null
    @JvmField var modalController: ModalController? = null
    private var pageEdit = false
    /**
     * Set by setDstImage; null when the file name matches no template.
     */
    var selectedTemplate: TemplateItem? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun canDismiss(): Boolean {
        return false
    }

    override fun dismiss() {
        actionListener?.onApply()
    }

    override fun setModalController(controller: ModalController) {
        this.modalController = controller
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        findViewById<View>(R.id.id_template_change)?.let {
            it as? Button
        }?.setOnClickListener {
            // The pushed page shares this page's listener, so its choices reach the same handler.
            // The modal is resized to DEFAULT_WIDTH_RATIO2 of the screen width and ten button
            // heights before it appears.
            modalController?.let {
                it.pushAndPresent((LayoutInflater.from(context).inflate(R.layout.filem_edit_note_option_layout,
                    parent as? ViewGroup, false) as NoteEditTemplateOptionLayout).let{ optionLayout ->
                    optionLayout.setModalController(it)
                    optionLayout.setActionListener(actionListener)
                    modalController?.setModalContentWidth((SlideActionLayout.DEFAULT_WIDTH_RATIO2 * ViewMetrics.screenSize.width).toInt())
                    modalController?.setModalContentHeight(SlideActionLayout.BUTTON_HEIGHT * 10)
                    optionLayout.setDstImage(TemplateDataProvider.getDstTemplate()?.fileName ?: "")
                    optionLayout
                }, 0f)
            }
        }
        findViewById<View>(R.id.id_cancel)?.let {
            it as? Button
        }?.setOnClickListener {
            // Pops this page with true instead of dismissing, leaving the modal for any page
            // beneath it.
            modalController?.pop(true)
        }

        srcImageView = findViewById<View>(R.id.iv_src_default_template) as? ShadowImageView
        srcImageViewPlain = findViewById<View>(R.id.iv_src_default_templates) as? ImageView
        dstImageView = findViewById<View>(R.id.iv_dst_default_template) as? ShadowImageView
    }

    fun setPageEdit(pageEdit: Boolean) {
    }

    fun setSlideActionController(controller: SlideActionController?) {
    }

    fun setActionListener(actionListener: NoteEditOptionLayout.ActionListener?) {
        this.actionListener = actionListener
    }

    /**
     * The description is set only in the warning cases; otherwise the text view keeps whatever it
     * showed before.
     */
    fun setDstImage(dstTemplateFileName: String) {
        selectedTemplate = TemplateDataProvider.getTemplateItemByFileName(dstTemplateFileName)
        selectedTemplate?.let {
            loadTemplateThumbnail(dstImageView, it.fileName)
        }
        val descText = findViewById<View>(R.id.id_template_option_desc) as? TextView?
        if (selectedTemplate != null) {
            //compare page size
            if (pageConfigureItems.any { it.orientation != selectedTemplate!!.orientation || it.size != selectedTemplate!!.size }) {
                setDescText(descText)
                return
            }
        }
        if (pageEdit) {
            setDescText(descText)
        }
    }

    /**
     * Joins the description and the caution with a newline and tints the caution from its first
     * case-insensitive match to the end.
     */
    fun setDescText(textView: TextView?) {
        val cautionText = context.getString(R.string.edit_note_template_desc_caustion)
        val wholeText = String.format("%s\n%s", context.getString(R.string.edit_note_template_desc), cautionText)
        val spanText = SpannableString(wholeText)
        val startIndex = wholeText.lowercase(Locale.ROOT).indexOf(cautionText.lowercase(Locale.ROOT))
        try {
            val color: Int = context.resources.getColor(R.color.color_edit_note_option_desc_caustion ,null)
            spanText.setSpan(ForegroundColorSpan(color), startIndex, wholeText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            textView?.text = spanText
        } catch (e: IndexOutOfBoundsException) {

        }
    }

    /**
     * Resolves the thumbnail from the template's folder and file name; if the cached file is
     * missing or any step throws, the view is left unchanged.
     */
    fun loadTemplateThumbnail(imageView: ShadowImageView?, fileName: String?) {
        try {
            val dirPath = TemplateDataProvider.getTemplateThumbnailDir(fileName)
            fileName?.let {
                val itemID = TemplateDataController.toThumbnailFileName(it, dirPath)
                val mLoadTemplateImage: File = DrawingResources.cachedAsset((dirPath + itemID), itemID)
                    ?: return
                val uri = Uri.fromFile(mLoadTemplateImage)
                imageView?.selectedFrameColor = context.resources.getColor(R.color.color_edit_note_option_template_frame ,null)
                imageView?.setSelected(true)
                imageView?.setImageURI(uri)
            }
        } catch (e: java.lang.Exception) {

        }
    }

}

/** The note's template options page, pushed again from here when the template is to be changed. */
typealias NoteEditTemplateOptionLayout = NoteEditOptionLayout
