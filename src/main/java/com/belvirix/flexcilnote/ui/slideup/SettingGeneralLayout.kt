/*
 * Binds a settings panel of PDF-import switches and a cache-size row to the global AppSettings.
 * After inflation, onFinishInflate looks up each child view and attaches listeners that write
 * every toggle straight into AppSettings.globalSettings. It then loads the stored values back into
 * the switches and measures the cache. The import-options container is shown only while PDF import
 * is on. Both the import switch's listener and refreshSwitchStates keep it in step.
 * updateStorageSize and refreshSwitchStates can be called again later to redraw from the current
 * state.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.belvirix.flexcilnote.edu.R
import app.editor.keyboard.ClickDispatcher
import geometry.FileStorage
import geometry.FileUtils
import kotlin.math.ln
import kotlin.math.pow
import app.drawing.model.StoragePaths
import app.pdf.settings.AppSettings

class SettingGeneralLayout(context: Context, attrs: AttributeSet?): LinearLayout(context, attrs) {
    /**
     * Views are held as nullable fields and are set in onFinishInflate. Every later access goes
     * through ?., so an update before inflation, or for a view that was not found, does nothing.
     */
    private var imageSwitch: SwitchCompat? = null
    private var stickyNoteSwitch: SwitchCompat? = null
    private var textBoxSwitch: SwitchCompat? = null
    private var fileSizeText: TextView? = null
    private var clearCacheButton: Button? = null
    private var pdfImportSwitch: SwitchCompat? = null
    private var pdfImportIndexingSwitch: SwitchCompat? = null
    private var importOptsContainer: ViewGroup? = null
    private var annotationSwitch: SwitchCompat? = null
    private var drawingSwitch: SwitchCompat? = null

    /** Told when a general option was changed or reset. */
    interface ActionListener {
        fun onOptionChanged()
        fun onOptionChanged(handler: () -> Unit)
        fun onOptionReset()
    }

    fun setActionListener(listener: ActionListener?) {
    }

    /**
     * Adds up the byte sizes of three folders under the user cache path. It shows the total as a
     * short human-readable label beside the clear-cache button.
     */
    fun updateStorageSize() {
        val fileLocalPath = FileStorage.getFullPath(StoragePaths.userCachePath, "Documents")
        val thumbnailPath = FileStorage.getFullPath(StoragePaths.userCachePath, "GlobalSearch")
        val templatePath = FileStorage.getFullPath(StoragePaths.userCachePath, "Templates")

        val documentsPathSize = FileUtils.pathSize(fileLocalPath)
        val thumbnailPathSize = FileUtils.pathSize(thumbnailPath)
        val templatePathSize = FileUtils.pathSize(templatePath)

        val fileSize = documentsPathSize + thumbnailPathSize + templatePathSize

        // Below 1024 bytes the raw count is shown as it is, so 900 bytes becomes "900 B".
        val sizeStr = if (fileSize < 1024) {
            "$fileSize B"
        } else {
            // 1024-based unit prefix: K, M, G, ...
            val i = (ln(fileSize.toDouble()) / ln(1024.0)).toInt()
            // i is the floor of the log base 1024, and it picks both the divisor and the prefix.
            // For example, 1536 bytes gives ln(1536)/ln(1024) ≈ 1.06, so i = 1, 1536 / 1024 = 1.5
            // and "KMGTPE"[0], giving "1.5 KB". In this branch i is at least 1, so i - 1 is a
            // valid index. String.format without a locale uses the default locale, so the decimal
            // separator can vary.
            String.format("%.1f %sB", fileSize / 1024.0.pow(i.toDouble()), "KMGTPE"[i - 1])
        }

        // A total of zero hides the label and disables clear cache; a non-zero total shows the
        // label and re-enables the button.
        if (fileSize > 0L) {
            fileSizeText?.text = "($sizeStr)"
            fileSizeText?.visibility = View.VISIBLE
            clearCacheButton?.isEnabled = true
        } else {
            fileSizeText?.visibility = View.GONE
            clearCacheButton?.isEnabled = false
        }
    }

    /** Redraws the switches after an option listener changed a setting. */
    fun updateLayout() = refreshSwitchStates()

    /**
     * Pushes the stored AppSettings values into the switches and shows or hides the import options
     * to match isEnabledPdf. A switch whose checked state changes here also runs its listener,
     * which writes the same value back.
     */
    fun refreshSwitchStates() {
        pdfImportSwitch?.isChecked = AppSettings.globalSettings.isEnabledPdf
        pdfImportIndexingSwitch?.isChecked = AppSettings.globalSettings.isEnabledUseIndexing

        if(AppSettings.globalSettings.isEnabledPdf) {
            importOptsContainer?.visibility = View.VISIBLE
        } else {
            importOptsContainer?.visibility = View.GONE
        }
        annotationSwitch?.isChecked = AppSettings.globalSettings.isEnabledAnnotation
        drawingSwitch?.isChecked = AppSettings.globalSettings.isEnabledDrawing
        imageSwitch?.isChecked = AppSettings.globalSettings.isEnabledImage
        stickyNoteSwitch?.isChecked = AppSettings.globalSettings.isEnabledStickyNote
        textBoxSwitch?.isChecked = AppSettings.globalSettings.isEnabledTextBox
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The casts use as?, so a missing or differently typed view leaves the field null and its
        // later uses are skipped.
        fileSizeText = findViewById<View>(R.id.id_file_size_text) as? TextView
        clearCacheButton = findViewById<View>(R.id.id_clear_cache) as? Button
        clearCacheButton?.setOnClickListener(ClickDispatcher(19, this))

        pdfImportIndexingSwitch = findViewById<View>(R.id.id_switch_flexcilobject_pdfimport_indexing) as? SwitchCompat
        pdfImportIndexingSwitch?.setOnCheckedChangeListener { _, isChecked ->
            AppSettings.globalSettings.isEnabledUseIndexing = isChecked
        }

        pdfImportSwitch = findViewById<View>(R.id.id_switch_flexcilobject_pdfimport) as? SwitchCompat
        // This listener reads importOptsContainer, which is looked up further down. That works
        // because the lambda reads the field when the switch is toggled, not when the listener is
        // attached.
        pdfImportSwitch?.setOnCheckedChangeListener { _, isChecked ->
            AppSettings.globalSettings.isEnabledPdf = isChecked

            if (isChecked) {
                importOptsContainer?.visibility = View.VISIBLE
            } else {
                importOptsContainer?.visibility = View.GONE
            }
        }

        importOptsContainer = findViewById<View>(R.id.id_import_opts_container) as? ViewGroup
        annotationSwitch = findViewById<View>(R.id.id_switch_pdfimport_annotation) as? SwitchCompat
        annotationSwitch?.setOnCheckedChangeListener { _, isChecked ->
            AppSettings.globalSettings.isEnabledAnnotation = isChecked
        }
        drawingSwitch = findViewById<View>(R.id.id_switch_pdfimport_drawing) as? SwitchCompat
        drawingSwitch?.setOnCheckedChangeListener { _, isChecked ->
            AppSettings.globalSettings.isEnabledDrawing = isChecked
        }

        imageSwitch = findViewById<View>(R.id.id_switch_pdfimport_image) as? SwitchCompat
        imageSwitch?.setOnCheckedChangeListener { _, isChecked ->
            AppSettings.globalSettings.isEnabledImage = isChecked
        }
        stickyNoteSwitch = findViewById<View>(R.id.id_switch_pdfimport_stickynote) as? SwitchCompat
        stickyNoteSwitch?.setOnCheckedChangeListener { _, isChecked ->
            AppSettings.globalSettings.isEnabledStickyNote = isChecked
        }
        textBoxSwitch = findViewById<View>(R.id.id_switch_pdfimport_textbox) as? SwitchCompat
        textBoxSwitch?.setOnCheckedChangeListener { _, isChecked ->
            AppSettings.globalSettings.isEnabledTextBox = isChecked
        }

        // Runs only after every view is looked up and every listener is attached. So the switches
        // start from the stored settings and the container's visibility reflects isEnabledPdf.
        refreshSwitchStates()
        updateStorageSize()
    }

    companion object {
        /** Read by the shared switch listeners when a switch of this page fires. */
        const val ZERO = 0
    }
}
