/*
 * Exports the selected pages of a PDF to a file and offers it through the system share chooser.
 * run starts an IO coroutine that calls AppStartupHelper.exportDocument with a listener. Its
 * progress, cancel and end callbacks each switch to the main thread for UI work. On end, outlines
 * and named destinations from the PdfDocumentSession are added, the document is saved as a copy
 * under shareDirName, and a send intent with a FileProvider uri is launched if the file exists.
 * onCancel and onEnd both close the document and reactivate processing.
 */
package app.braronor.callbacks

import task.ExportTask
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.core.content.FileProvider
import app.annotation.AppStartupHelper
import app.annotation.DocumentStore
import app.control.DrawingResources
import app.document.core.DocumentManager
import app.fileitem.FileItem
import app.pdf.session.PdfDocumentSession
import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.androidpdfium.PdfDocumentSaveFlags
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationContainerMain
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SharePagesRunnable(
    private val fileItem: FileItem,
    private val document: PdfDocument,
    private val selectedPageKeys: List<String>,
    private val forceCopy: Boolean,
    private val navigationContainer: PDFFilesNavigationContainerMain,
    private val shareDirName: String,
    private val cancelListener: ProcessorCancelClickListener
) : Runnable {
    override fun run() {
        val session = PdfDocumentSession(fileItem)

        CoroutineScope(Dispatchers.IO).launch {
            val documentStore = DocumentStore()

            AppStartupHelper.exportDocument(
                document, session, selectedPageKeys, forceCopy, documentStore,
                object : ExportTask.ProcessingListener {
                    override fun onCancel() {
                        document.close()
                        CoroutineScope(Dispatchers.Main).launch {
                            // When the user cancelled, the failure toast is skipped, so it is
                            // shown only when the export stopped on its own.
                            if (!cancelListener.cancelled) {
                                Toast.makeText(navigationContainer.context, R.string.error_fail_make_pdf, Toast.LENGTH_SHORT).show()
                            }
                            navigationContainer.setProcessingActive(true)
                        }
                    }

                    override fun onProgress(current: Int, total: Int) {
                        CoroutineScope(Dispatchers.Main).launch {
                            // A zero total shows 100 percent instead of dividing by zero. For
                            // example, current 3 of total 4 gives 75.0.
                            val progressPercent = if (0 != total) (current * 100.0f) / total else 100.0f
                            val msg = String.format(DrawingResources.getSaveAnnotationFormat(), progressPercent)
                            navigationContainer.setProcessingMessage(msg)
                        }
                    }

                    // Gives the export the same cancelled flag that PdfShareCallback checks.
                    override fun isCancelled(): Boolean = cancelListener.cancelled
                    override fun onStart(taskName: String) {}

                    override fun onEnd() {
                        val outlines = session.outlines
                        if (outlines != null) {
                            // Outlines and bookmarks are added before the save so that the saved
                            // copy contains them for the selected pages.
                            AppStartupHelper.addOutlines(document, selectedPageKeys, outlines, null)
                        }
                        val destinations = session.namedDests
                        if (destinations != null) {
                            AppStartupHelper.addBookmarks(document, selectedPageKeys, destinations)
                        }

                        val fileName = String.format("%s.pdf", DocumentManager.makeDeviceFileName(navigationContainer.context, fileItem.name))
                        // For example, a shareDirName of /x/share and a device file name Notes
                        // give /x/share/Notes.pdf.
                        val sharePdfPath = String.format("%s/%s", shareDirName, fileName)
                        AppStartupHelper.clearFontCache()

                        // Save the modified file
                        val saveResult = document.saveAsCopy(navigationContainer.context, sharePdfPath, PdfDocumentSaveFlags.NO_INCREMENTAL)

                        // If the save fails, nothing is shared and no toast is shown. The document
                        // is still closed further down.
                        if (saveResult) {
                            if (documentStore.includesCopyrightObject) {
                                CoroutineScope(Dispatchers.Main).launch {
                                    Toast.makeText(navigationContainer.context, R.string.copyright_export_msg_included_copyrightobj, Toast.LENGTH_SHORT).show()
                                }
                            }

                            val resultFile = File(sharePdfPath)
                            // The chooser is offered only when the saved file is actually present
                            // at the path.
                            if (resultFile.exists()) {
                                CoroutineScope(Dispatchers.Main).launch {
                                    val context = navigationContainer.context
                                    val sendIntent = Intent().apply {
                                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                        addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                                        action = Intent.ACTION_SEND
                                        type = "application/pdf"
                                    }

                                    // FileProvider resolves this authority against a provider
                                    // declared in the app's manifest and fails if none matches.
                                    val authority = context.packageName + ".sharefileprovider"
                                    val fileUri = FileProvider.getUriForFile(context, authority, resultFile)

                                    // The raw path and file name travel as extras alongside the
                                    // EXTRA_STREAM content uri.
                                    sendIntent.putExtra("flexciluri", sharePdfPath)
                                    sendIntent.putExtra("flexcilfilename", fileName)
                                    sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri)

                                    val chooser = Intent.createChooser(sendIntent, "Share Paperleaf PDF")
                                    // If the context is not an Activity, no chooser is started,
                                    // although the file remains saved.
                                    val activity = context as? Activity

                                    activity?.let { act ->
                                        val resInfoList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                            act.packageManager.queryIntentActivities(sendIntent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()))
                                        } else {
                                            act.packageManager.queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY)
                                        }

                                        // Every app that can receive the share needs access to the file uri
                                        for (resolveInfo in resInfoList) {
                                            act.grantUriPermission(resolveInfo.activityInfo.packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                        }

                                        // Started for a result, so the activity's result handling
                                        // receives request code 4600.
                                        act.startActivityForResult(chooser, 4600)
                                    }
                                }
                            }
                        }

                        // Close document and cleanup processing UI
                        document.close()

                        // Processing is reactivated whether or not the save and share succeeded.
                        CoroutineScope(Dispatchers.Main).launch {
                            navigationContainer.setProcessingActive(true)
                        }
                    }
                })
        }
    }
}
