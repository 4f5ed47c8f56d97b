/*
 * Shows thumbnails of a note's current template and of the chosen new one, with rows to apply the
 * change to the default pages or to all pages. setSrcImage finds the current template by hashing
 * the attached PDF, and setDstImage looks up the new template by file name and shows it in both
 * target views. The description is built once in onFinishInflate, with the caution sentence
 * tinted. The cancel button works through the ModalController passed to setModalController, so
 * that must be set before cancel can close anything.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.content.Context
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ShadowImageView
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataController
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataProvider
import app.control.DrawingResources
import geometry.FileUtils
import app.modal.ModalContent
import app.popup2.Dismissable
import app.popup2.ModalController
import java.io.File
import java.util.Locale

/**
 * Modal asking which pages of a note a new template applies to. Dismissing it from outside goes to
 * the listener's onApply, which only closes it.
 */
class NoteEditOptionLayout : RelativeLayout, ModalContent, Dismissable {

    /**
     * Shared by both option layouts here: each row, cancel and outside dismissal end in one of
     * these calls.
     */
    interface ActionListener {
        fun onApply()
        fun onReset()
        fun onDismiss()
    }

    var dstAllImageView: ShadowImageView? = null
    var dstDefaultImageView: ShadowImageView? = null
    var srcDefaultImageView: ShadowImageView? = null

    @JvmField var actionListener: ActionListener? = null
    @JvmField var modalController: ModalController? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Refuses a plain dismissal; closing from outside goes through dismiss instead.
     */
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

        // This page closes the popup and applies to the note's own pages (the listeners' onDismiss);
        // all pages closes it and applies to every page (onReset).
        findViewById<View>(R.id.id_apply_template_default)?.let {
            it as? LinearLayout
        }?.setOnClickListener(app.editor.keyboard.ClickDispatcher(11, this))
        findViewById<View>(R.id.id_container_template_all)?.let {
            it as? LinearLayout
        }?.setOnClickListener(app.click2.DelayedClickAction(8, this))
        findViewById<View>(R.id.id_cancel)?.let {
            it as? Button
        }?.setOnClickListener {
            // Dismisses through the controller with false rather than calling the listener.
            modalController?.dismiss(false)
        }

        srcDefaultImageView = findViewById<View>(R.id.iv_src_default_template) as? ShadowImageView
        dstDefaultImageView = findViewById<View>(R.id.iv_dst_default_template) as? ShadowImageView
        dstAllImageView = findViewById<View>(R.id.iv_dst_all_template) as? ShadowImageView

        (findViewById<View>(R.id.id_template_option_desc) as? TextView).let {
            val cautionText = context.getString(R.string.edit_note_template_desc_caustion)
            val wholeText = String.format("%s\n%s", context.getString(R.string.edit_note_template_desc), cautionText)
            val spanText = SpannableString(wholeText)
            // Finds the caution text case-insensitively in the root locale; the tint runs from
            // there to the end of the text.
            val startIndex = wholeText.lowercase(Locale.ROOT).indexOf(cautionText.lowercase(Locale.ROOT))
            try {
                val color: Int = context.resources.getColor(R.color.color_edit_note_option_desc_caustion ,null)
                spanText.setSpan(ForegroundColorSpan(color), startIndex, wholeText.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                it?.text = spanText
            } catch (e: IndexOutOfBoundsException) {

            }
        }
    }

    fun setActionListener(listener: ActionListener?) {
        this.actionListener = listener
    }

    fun setPageEdit(pageEdit: Boolean) {
    }

    fun setSlideActionController(controller: SlideActionController?) {
    }

    fun setSrcImage(firstAttachmentPDFURL: String) {
        // The source template is matched by the SHA-256 of the PDF at that path, not by its name;
        // if no template matches, the image stays as it was.
        val pdfFileHash = FileUtils.fileSha256(firstAttachmentPDFURL)
        TemplateDataProvider.getTemplateItemByHash(pdfFileHash ?: "")?.let {
            loadTemplateThumbnail(srcDefaultImageView, it.fileName)
        }
    }

    fun setDstImage(dstTemplateFileName: String) {
        // Both target views show the same template, one beside each apply choice.
        TemplateDataProvider.getTemplateItemByFileName(dstTemplateFileName)?.let {
            loadTemplateThumbnail(dstDefaultImageView, it.fileName)
            loadTemplateThumbnail(dstAllImageView, it.fileName)
        }
    }

    /**
     * Finds the thumbnail folder for the file name and the thumbnail name inside it, then loads
     * the cached file. If the file is missing, the view is left unchanged, and any exception is
     * swallowed. The frame colour and selected state are set before the image.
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
