package com.belvirix.flexcilnote

import actions.ActionController.ActionListener
import android.content.Intent
import android.content.res.Configuration
import android.util.SparseArray
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.fragment.app.p0_2
import app.callback.BaseFileFragment
import app.callback.Lifecycle
import app.cloudsync.WritingHost
import com.belvirix.androidpdfium.PdfProcessor
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.filemanager.FabMenuLayout
import com.belvirix.flexcilnote.filemanager.sidemenu.SideMenuLayout
import com.belvirix.flexcilnote.ui.ballonpopup.BallonPopupContainer
import com.belvirix.flexcilnote.ui.modalpopup.ModalPopupContainerLayout
import com.belvirix.flexcilnote.ui.slideup.SearchDocumentLayout
import com.belvirix.flexcilnote.ui.slideup.SlideUpContainerLayout
import app.control.RemoteFetcher
import app.control.ViewMetrics
import app.elvetia.EduElveTiaDownloadFragment
import app.documents.DocumentsFragment
import app.fileimport.GalleryPicker
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.listeners3.EventListener
import app.mainui.LifecycleLogObserver
import pdferror.PdfError.PdfErrorCode
import app.pdfpicker.PdfFilePicker
import brivotec.ActivityCallbacks

class MainActivity : AppCompatActivity(), WritingHost, EventListener, ActionListener,
    ActivityCallbacks {

    @JvmField
    val navigationState = LifecycleLogObserver()

    // File Manager
    private var fragmentCache: SparseArray<BaseFileFragment>? = null
    private var activityResultHandler: GalleryPicker? = null
    private var fabMenu: FabMenuLayout? = null
    private var ballonPopup: BallonPopupContainer? = null
    private var slideUpContainer: SlideUpContainerLayout? = null
    private var modalPopupContainer: ModalPopupContainerLayout? = null
    private var overlayView: View? = null

    private var currentFragment: BaseFileFragment? = null

    private var hasPendingRefresh: Boolean = false

    private var isBackLocked: Boolean = false

    private var activityResultListener: PdfFilePicker? = null

    private var sideMenuLayout: SideMenuLayout? = null
    private var searchDocumentLayout: SearchDocumentLayout? = null

   
    /**
     * Animates a LinearLayout's width by rewriting its layout params each frame.
     */
    private class WidthAnimation : Animation() {
        var startWidth = 0
        var endWidth = 0
        var widthDelta = 0
        var targetView: LinearLayout? = null

        override fun applyTransformation(
            interpolatedTime: Float,
            t: Transformation?
        ) {
            // Width grows linearly from startWidth; with startWidth 100 and endWidth 300,
            // widthDelta is 200, so at interpolatedTime 0.5 the view is 100 + 100 = 200 wide.
            val newWidth = startWidth + (widthDelta * interpolatedTime).toInt()
            targetView?.apply {
                layoutParams.width = newWidth
                requestLayout()
            }
        }

        @Throws(Throwable::class)
        protected override fun finalize() {
            super.finalize()
            targetView!!.forceLayout()
        }

        override fun initialize(
            width: Int,
            height: Int,
            parentWidth: Int,
            parentHeight: Int
        ) {
            super.initialize(width, height, parentWidth, parentHeight)
            // widthDelta is fixed here, so startWidth and endWidth must be set before the
            // animation starts; changing them later has no effect on the step size.
            widthDelta = endWidth - startWidth
        }
    }

    
    inner class FragmentCallbacks : Lifecycle {

        /**
         * Every lifecycle step refreshes the toolbar; only start also updates the navigation UI.
         */
        override fun start() {
            updateToolbarForMode()
            updateNavigationUi()
        }

        override fun stop() {
            updateToolbarForMode()
        }

        override fun reset() {
            updateToolbarForMode()

        }
    }

    interface ActionCallback {
        fun onConfirm()
        fun onCancel()
    }

    interface DocumentActionListener {
        fun onItemSelected(componentId: PdfErrorCode)
        fun showMessage(title: String, message: String)
        fun onRefresh()
        fun onProcessorReady(parserRef: WeakReference<PdfProcessor>?)
        fun onClose()
        fun canHandleBack(): Boolean
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 1. Handle Belvirix Backups
        if (requestCode == 4500) {
            if (resultCode == 2000 && data != null && data.hasExtra("flexcilcheck")) {
                if (data.getIntExtra("flexcilcheck", -1) == 2021) {
                    val srcpath = data.getStringExtra("flexciluri")
                    if (srcpath != null) {

                        // 1. Try to get original filename if it was passed
                        var filename = data.getStringExtra("flexcilfilename")

                        // 2. Fallback if filename is missing
                        if (filename == null) {
                            // Dots separate the time fields, so the generated name contains no
                            // colons.
                            val sdf = SimpleDateFormat("yyyy-MM-dd HH.mm.ss")
                            val currentTime = java.lang.System.currentTimeMillis()
                            filename = "Belvirix Backup " + sdf.format(currentTime) + ".flex"
                        }

                        showProgressMessage(this, R.string.msg_backup_processing_tarzip, null)
                        // The import runs on the IO dispatcher after the progress message is
                        // shown, keeping file work off the main thread.
                        CoroutineScope(Dispatchers.IO).launch(block = ImportFlexFile(this, srcpath, filename))
                    }
                }
            }
            // Any result for this request code stops here, even when the checks fail, so it never
            // reaches the pickers below.
            return
        }

        // 2. Handle a shared file to save
        if (requestCode == 4511) {
            if (resultCode == 2000 && data != null && data.hasExtra("flexcilcheck")) {
                if (data.getIntExtra("flexcilcheck", -1) == 2021) {
                    val srcpath = data.getStringExtra("flexciluri")
                    if (srcpath != null) {
                        // Retrieve original metadata
                        val filename = data.getStringExtra("flexcilfilename") ?: "Belvirix_Shared_Document.pdf"
                        val mimeType = data.getStringExtra("flexcilmimetype") ?: "application/pdf"
                        
                        showSyncNotice(R.string.msg_processing_share_file_to_save)
                        CoroutineScope(Dispatchers.IO).launch {
                            val remoteFetcher = RemoteFetcher(this@MainActivity)
                            remoteFetcher.copyToMediaStore(srcpath, filename, mimeType, ExportResultListener(this@MainActivity))
                        }
                    }
                }
            }
            return
        }

        // 3. Handle PDF File Picker Results
        if (requestCode == 4502) {
            // -1 is Activity.RESULT_OK; a cancelled pick is ignored.
            if (resultCode == -1 && data != null) {
                val uri = data.data
                if (uri != null) {
                    // The posted runnable runs later on the UI thread, after this callback has
                    // returned.
                    window.decorView.post(p0_2(this , 6 , uri))
                }
            }
            return
        }

        // 4. Handle Documents Fragment Specifics
        if (requestCode == 4512) {
            val filekey = data?.getStringExtra("args_doc_key")
            // Only result code 301 with a key opens the file; the lock UI below is refreshed for
            // every result.
            if (resultCode == 301) {
                if (filekey != null) {
                    (currentFragment as? DocumentsFragment)?.onFileItemClicked(filekey)
                }
            }
            updateLockUIStatus()
            return
        }

        // 5. Forward other results to the pickers
        activityResultListener?.onActivityResult(requestCode, resultCode, data)
        activityResultHandler?.handleActivityResult(requestCode, resultCode, data)

    }

    override fun onBackPressed() {

        // While locked, every back press is swallowed, including the default one.
        if (isBackLocked) return

        // Order matters: the topmost visible overlay takes the press first, and the system back
        // handling runs only when nothing else applies.
        when {
            fabMenu?.isVisible == true -> rotateFab(false)
            ballonPopup?.isVisible == true -> ballonPopup?.dismiss()
            // This branch is taken only when the slide-up container is visible and reports that it
            // consumed the press; otherwise evaluation falls through to the modal popup and later
            // cases.
            slideUpContainer?.isVisible == true && slideUpContainer?.consumeBackPress() == true -> {
                searchDocumentLayout?.let { searchLayout ->
                    if (searchLayout.isVisible) {
                        searchLayout.hide()
                    }
                }
                return
            }
            modalPopupContainer?.isVisible == true -> modalPopupContainer?.dismissIfAllowed()

          
            hasUnsavedChanges() -> {
                setItemSelectionMode(false)
            }

            (currentFragment is DocumentsFragment) && DocumentsFragment.getCurrentFileKey() != null ->
                (currentFragment as DocumentsFragment).restoreLastFolder()

            (currentFragment is EduElveTiaDownloadFragment) &&
                    (currentFragment as EduElveTiaDownloadFragment).slideUpContainer?.isVisible == true -> {

                (currentFragment as EduElveTiaDownloadFragment).slideUpContainer?.consumeBackPress()
            }

            else -> super.onBackPressed()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Metrics are refreshed first so the navigation bar height read next reflects the new
        // configuration.
        ViewMetrics.updateScreenMetrics(this)
        ballonPopup?.setNavbarSize(ViewMetrics.getNavigationBarHeight(this))

        // An open popup is closed rather than repositioned for the new layout.
        if (ballonPopup?.isShown == true) {
            ballonPopup?.dismiss()
        }
    }
}
