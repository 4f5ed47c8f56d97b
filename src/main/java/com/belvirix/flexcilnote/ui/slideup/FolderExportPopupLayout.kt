/*
 * Shows the export confirmation popup for a folder. setFileName builds the .flex name and displays
 * it. The export button passes that same name to FolderExportListener.onConfirmed, and then both
 * buttons ask the SlideActionController to hide the slide action. If setFileName is never called,
 * onConfirmed receives null.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.belvirix.flexcilnote.edu.R
import listener.FolderExportListener
import java.text.SimpleDateFormat

class FolderExportPopupLayout constructor(context: Context, attributeSet: AttributeSet?) : FrameLayout(context, attributeSet) {

    companion object {
        const val DEFAULT_INDEX = 0
    }

    var exportButton: Button? = null
    private var fileNameView: TextView? = null
    var descriptionView: TextView? = null
    /**
     * Stays null until setFileName runs.
     */
    private var fileName: String? = null
    var folderExportListener: FolderExportListener? = null
    @JvmField var slideActionController: SlideActionController? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        (findViewById<View>(R.id.id_export_cancel) as? Button)?.setOnClickListener {
            // Cancel hides the popup without notifying folderExportListener.
            this.slideActionController?.doHideDefaultSlideAction()
        }
        exportButton = findViewById<View>(R.id.id_do_export) as? Button
        exportButton?.setOnClickListener {
            // The confirm callback gets the name built by setFileName, the one shown here.
            folderExportListener?.onConfirmed(this.fileName)
            // The listener runs before the hide, so it gets the name while the popup is still
            // showing.
            this.slideActionController?.doHideDefaultSlideAction()
        }
        fileNameView = findViewById(R.id.id_folder_file_name)
        descriptionView = findViewById(R.id.id_folder_desc)
    }

    @SuppressLint("SetTextI18n")
    fun setFileName(name: String?) {
        // For example, "Math" becomes "Math.flex", and null becomes "Notebook Backup yyyy-MM-dd
        // HH.mm.ss.flex" filled with the current time in the default locale and time zone.
        var currentFileName: String? = null
        if (name != null) {
            currentFileName = "${name}.flex"
        } else {
            val dateTime =
                SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(System.currentTimeMillis())
            currentFileName = "Notebook Backup $dateTime.flex"
        }
        this.fileName = currentFileName
        this.fileNameView?.text = currentFileName
    }

    fun setFolderExportLayoutListener(listener: FolderExportListener?) {
        folderExportListener = listener
    }

    fun setSlideActionController(controller: SlideActionController?) {
        slideActionController = controller
    }
}
