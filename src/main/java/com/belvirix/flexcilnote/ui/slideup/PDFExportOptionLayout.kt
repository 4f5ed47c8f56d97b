/*
 * Builds the PDF export options panel, where the user picks an original or flattened export and
 * toggles which content kinds go into it. Every choice is written straight to
 * AppSettings.extraSettings rather than kept in the view. onFinishInflate finds the child views,
 * wires their listeners and then draws the stored state, so the stored settings decide what the
 * panel shows. The mode buttons store a mode and redraw the selection, and each switch stores its
 * flag on every change. The hosting modal arrives through setModalController and is what
 * closePopup closes.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.callbacks2.ProcessingResultListener
import app.filemanager.option.ExportType
import app.modal.ModalContent
import app.pdf.settings.AppSettings
import app.popup2.ModalController
import com.belvirix.flexcilnote.edu.R

class PDFExportOptionLayout(context: Context, attrs: android.util.AttributeSet?) : FrameLayout(context, attrs), ModalContent {
    @JvmField var slideActionController: SlideActionController? = null
    
    @JvmField var completionListener: ProcessingResultListener? = null
    
    /**
     * These view references stay null until onFinishInflate. Each lookup uses a safe cast, so an
     * absent or differently typed view leaves its field null and every later use quietly skips it.
     */
    var exportOptionTitle: TextView? = null
    var originalThumbButton: ImageButton? = null
    var originalThumbTitle: TextView? = null
    var flattenThumbButton: ImageButton? = null
    var flattenThumbTitle: TextView? = null
    var descriptionText: TextView? = null
    var includeTextboxSwitch: SwitchCompat? = null
    var includeImageSwitch: SwitchCompat? = null
    var includeHandwritingSwitch: SwitchCompat? = null
    var includePdfBackgroundSwitch: SwitchCompat? = null
    var includeStickyNoteSwitch: SwitchCompat? = null

    /**
     * Kept private and read through getModalController; it is null until the host calls
     * setModalController.
     */
    private var modalController: ModalController? = null

    /** The modal holding this panel, so export callbacks can close it. */
    fun getModalController(): ModalController? = modalController
    
    override fun onFinishInflate() {
        super.onFinishInflate()
        
        // The buttons' dispatcher cases: cancel reports onStart and hides the panel, export saves
        // the options, hides the panel and then hands over to the completion listener.
        (findViewById<View>(R.id.id_export_cancel) as? Button)?.setOnClickListener(app.click2.DelayedClickAction(9, this))
        
        (findViewById<View>(R.id.id_do_export) as? Button)?.setOnClickListener(app.popup2.DeleteClickListener(this, 17))
        
        exportOptionTitle = findViewById<View>(R.id.id_pdf_export_opt_title) as? TextView
        // Runs as soon as the title view is found, while the other views are still null, which is
        // fine because updateTitle touches only the title.
        updateTitle()
        originalThumbButton = findViewById<View>(R.id.id_original_thumb_btn) as? ImageButton
        // Tapping a thumbnail stores that mode and redraws both thumbnails, so the two stay
        // mutually exclusive without any local selection flag.
        originalThumbButton?.setOnClickListener {
            setOriginalMode()
        }
        originalThumbTitle = findViewById<View>(R.id.id_origial_thumb_title) as? TextView
        flattenThumbButton = findViewById<View>(R.id.id_flatten_thumb_btn) as? ImageButton
        flattenThumbButton?.setOnClickListener {
            setFlattenMode()
        }
        flattenThumbTitle = findViewById<View>(R.id.id_flatten_thumb_title) as? TextView
        descriptionText = findViewById<View>(R.id.id_description_textview) as? TextView
        includeTextboxSwitch = findViewById<View>(R.id.id_include_textbox_switch) as? SwitchCompat
        // Switch listeners are attached before syncSwitches runs, so its programmatic isChecked
        // changes also fire them, but they only write back the value syncSwitches just read.
        includeTextboxSwitch?.setOnCheckedChangeListener { _, isChecked ->
            AppSettings.extraSettings.setTextboxIncluded(isChecked)
        }
        includeImageSwitch = findViewById<View>(R.id.id_switch_include_image_switch) as? SwitchCompat
        includeImageSwitch?.setOnCheckedChangeListener { _, isChecked ->
            AppSettings.extraSettings.setImageIncluded(isChecked)
        }
        includeStickyNoteSwitch = findViewById<View>(R.id.id_include_stickynote_switch) as? SwitchCompat
        includeStickyNoteSwitch?.setOnCheckedChangeListener { _, isChecked ->
            AppSettings.extraSettings.setStickyNoteIncluded(isChecked)
        }
        includeHandwritingSwitch = findViewById<View>(R.id.id_include_handwriting_switch) as? SwitchCompat
        includeHandwritingSwitch?.setOnCheckedChangeListener { _, isChecked ->
            AppSettings.extraSettings.setHandwritingIncluded(isChecked)
        }
        includePdfBackgroundSwitch = findViewById<View>(R.id.id_include_pdfbackground_switch) as? SwitchCompat
        includePdfBackgroundSwitch?.setOnCheckedChangeListener { _, isChecked ->
            AppSettings.extraSettings.setPdfBackgroundIncluded(isChecked)
        }
        
        // Called last because both methods update through the fields found above; run earlier, the
        // null-safe calls would skip every view.
        updateModeSelection()
        syncSwitches()
    }

    fun setSlideActionController(controller: SlideActionController?) {
        slideActionController = controller
    }

    fun setCompletionListener(listener: ProcessingResultListener?) {
        completionListener = listener
    }
    
    override fun setModalController(controller: ModalController) {
        modalController = controller
    }

    private fun closePopup() {
        // Does nothing when no modal controller has been set yet.
        modalController?.closeModal()
    }

    private fun exportPdf() {
        closePopup()
    }

    fun updateTitle() {
        // The format string carries a " (%d/%d)" counter. Cutting that exact substring, leading
        // space included, leaves a title without counts: "Export (%d/%d)" becomes "Export". Text
        // that lacks the substring is shown unchanged.
        val template = context.getString(R.string.progressing_title_exportpage_fmt)
        exportOptionTitle?.text = template.replace(" (%d/%d)", "")
    }

    fun setOriginalMode() {
        val settings = AppSettings.extraSettings
        // Stores the enum's value, the same form updateModeSelection compares against.
        settings.setExportMode(ExportType.EXPORT_ORIGNAL.value)
        updateModeSelection()
    }
    
    fun setFlattenMode() {
        val settings = AppSettings.extraSettings
        settings.setExportMode(ExportType.EXPORT_FLATTEN.value)
        updateModeSelection()
    }
    
    /** Redraws the mode choice and the include switches from the stored export settings. */
    fun updateLayout() {
        updateModeSelection()
        syncSwitches()
    }

    fun updateModeSelection() {
        val settings = AppSettings.extraSettings
        // Any stored mode other than the original one counts as flatten, so exactly one thumbnail
        // pair is selected and one description shows.
        val isOriginal = settings.getExportMode() == ExportType.EXPORT_ORIGNAL.value
        originalThumbButton?.isSelected = isOriginal
        originalThumbTitle?.isSelected = isOriginal
        flattenThumbButton?.isSelected = !isOriginal
        flattenThumbTitle?.isSelected = !isOriginal
        if (isOriginal) {
            descriptionText?.setText(R.string.pdfexport_opt_desc_original)
        } else {
            descriptionText?.setText(R.string.pdfexport_opt_desc_flatten)
        }
    }
    
    fun syncSwitches() {
        val settings = AppSettings.extraSettings
        // Pushes all five stored include flags into their switches, skipping any switch that is
        // null.
        includeTextboxSwitch?.isChecked = settings.isTextboxIncluded()
        includeImageSwitch?.isChecked = settings.isImageIncluded()
        includeStickyNoteSwitch?.isChecked = settings.isStickyNoteIncluded()
        includeHandwritingSwitch?.isChecked = settings.isHandwritingIncluded()
        includePdfBackgroundSwitch?.isChecked = settings.isPdfBackgroundIncluded()
    }
}
