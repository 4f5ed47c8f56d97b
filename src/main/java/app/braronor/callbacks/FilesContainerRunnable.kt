package app.braronor.callbacks

import android.widget.Toast
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationContainerMain

class FilesContainerRunnable(val container : PDFFilesNavigationContainerMain, val mode : Int) : Runnable{
    override fun run() {
        when(mode){
            0->{
                Toast.makeText(container.context,
                        R.string.caustion_msg_copyright_cannot_feature_edit_action,
                        Toast.LENGTH_SHORT).show()
            }
            else->{
                // With no pages navigation layout the clear is skipped, but processing is still
                // switched on.
                container.pagesNavigationLayout?.clearSelection()
                container.setProcessingActive(true)
            }
        }
    }
}
