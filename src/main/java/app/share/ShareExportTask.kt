/*
 * Exports one page of a file item, with or without annotations, on the IO dispatcher. When the
 * export ends, it copies outlines and named destinations, saves a full PDF copy into the share
 * directory and offers it through a system chooser. Progress, cancellation and completion arrive
 * through an anonymous ExportTask.ProcessingListener, which sends UI work to the main dispatcher.
 * The shared cancel listener's clicked flag is polled to stop the export, and the PDF document is
 * closed on both the cancel path and the end path.
 */
package app.share

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.core.content.FileProvider
import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.androidpdfium.PdfDocumentSaveFlags
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import app.annotation.AppStartupHelper
import app.annotation.DocumentStore
import app.control.DrawingResources
import app.document.core.DocumentManager
import app.fileitem.FileItem
import app.pdf.session.PdfDocumentSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import task.ExportTask
import java.io.File

class ShareExportTask(
    val fileItem: FileItem,
    val document: PdfDocument,
    val pageKey: String,
    val withAnnotations: Boolean,
    val activity: WritingViewActivity,
    val shareDirName: String,
    val cancelListener: PdfCancelClickListener
) : Runnable {
    /**
     * The session is built on the thread that runs this Runnable, which is the main thread when it
     * is posted to the decor view. The export itself then moves to an IO coroutine.
     */
    override fun run() {
        val session = PdfDocumentSession(fileItem)
        CoroutineScope(Dispatchers.IO).launch {
            val documentStore = DocumentStore()
            AppStartupHelper.exportDocument(
                document, session, arrayListOf(pageKey), withAnnotations, documentStore, object :
                    ExportTask.ProcessingListener {
                    // The document is closed, and the failure toast is shown only when the user
                    // did not press cancel, so a user cancel just hides the progress quietly.
                    override fun onCancel() {
                        document.close()
                        CoroutineScope(Dispatchers.Main).launch {
                            if (!cancelListener.clicked) {
                                Toast.makeText(this@ShareExportTask.activity, R.string.error_fail_make_pdf, Toast.LENGTH_SHORT).show()
                            }
                            WritingViewActivity.hideProgress(this@ShareExportTask.activity)
                        }
                    }

                    override fun onProgress(progressCount: Int, totalCount: Int) {
                        CoroutineScope(Dispatchers.Main).launch {
                            // The percentage is a float: for example, 3 of 12 gives 25.0. A total
                            // of 0 is shown as 100 rather than dividing by zero, which would give
                            // Infinity or NaN.
                            val per = if (totalCount != 0) {
                                progressCount * 100f / totalCount
                            } else {
                                100f
                            }
                            this@ShareExportTask.activity.setProgressText(
                                String.format(DrawingResources.saveAnnotationFormat, per)
                            )
                        }
                    }

                    // The export polls this to stop early. It reads the flag on the shared cancel
                    // listener, which ExportCallback attached to the progress overlay.
                    override fun isCancelled(): Boolean {
                        return cancelListener.clicked
                    }

                    override fun onStart(taskName: String) {
                    }

                    override fun onEnd() {
                        // Outlines and named destinations are copied from the session onto the
                        // exported page only when the session has them.
                        val outlineDic = session.outlines
                        if (outlineDic != null) {
                            AppStartupHelper.addOutlines(
                                document, arrayListOf(pageKey), outlineDic, null
                            )
                        }
                        val namedDic = session.namedDests
                        if (namedDic != null) {
                            AppStartupHelper.addBookmarks(
                                document, arrayListOf(pageKey), namedDic
                            )
                        }

                        // For example, an item named notes with share directory /cache/share is
                        // saved to /cache/share/notes.pdf.
                        val fileName = String.format("%s.pdf", fileItem.name)
                        val shareFilePath = String.format("%s/%s", shareDirName, fileName)
                        // The font cache is cleared just before saving. The save writes a
                        // complete, non-incremental copy and returns false on failure, which skips
                        // both the notice and the share.
                        AppStartupHelper.clearFontCache()
                        val ret =
                            document.saveAsCopy(
                                this@ShareExportTask.activity,
                                shareFilePath,
                                PdfDocumentSaveFlags.NO_INCREMENTAL
                            )
                        if (ret) {
                            if (documentStore.flag) {
                                CoroutineScope(Dispatchers.Main).launch {
                                    Toast.makeText(
                                        this@ShareExportTask.activity,
                                        R.string.copyright_export_msg_included_copyrightobj,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                            val shareFile = File(shareFilePath)
                            // Sharing is attempted only if the file is actually on disk after a
                            // successful save.
                            if (shareFile.exists()) {
                                CoroutineScope(Dispatchers.Main).launch {
                                    val shareExportIntent = Intent()
                                    shareExportIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    shareExportIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                                    shareExportIntent.action = "android.intent.action.SEND"
                                    shareExportIntent.type = "application/pdf"
                                    // The authority is the app's package name plus
                                    // .sharefileprovider. FileProvider throws if no provider
                                    // declares that authority or if the file lies outside its
                                    // configured paths.
                                    val uriForFile = FileProvider.getUriForFile(
                                        activity,
                                        "${activity.packageName}.sharefileprovider", shareFile
                                    )
                                    // Besides the standard stream extra, the raw path and file
                                    // name are attached under custom keys for receivers that read
                                    // them.
                                    shareExportIntent.putExtra(
                                        "flexciluri", shareFilePath
                                    )
                                    shareExportIntent.putExtra("flexcilfilename", fileName)
                                    shareExportIntent.putExtra(Intent.EXTRA_STREAM, uriForFile)
                                    val shareIntent =
                                        Intent.createChooser(shareExportIntent, "Share Papyra PDF")
                                    // Android 13 and later use the ResolveInfoFlags overload, and
                                    // older versions use the int-flag overload. Every activity
                                    // that can answer the chooser is granted access to the URI
                                    // before the chooser starts.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                        activity.packageManager.queryIntentActivities(
                                            shareIntent,
                                            PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())
                                        )
                                    } else {
                                        activity.packageManager.queryIntentActivities(
                                            shareIntent,
                                            PackageManager.MATCH_DEFAULT_ONLY
                                        )
                                    }.forEach { info ->
                                        activity.grantUriPermission(
                                            info.activityInfo.packageName,
                                            uriForFile,
                                            1 or 2
                                        )
                                    }
                                    this@ShareExportTask.activity.startActivityForResult(shareIntent, 4600)
                                }
                            }
                        }
                        // The document is closed whether or not the save succeeded, and the
                        // progress overlay is then hidden on the main thread.
                        document.close()
                        CoroutineScope(Dispatchers.Main).launch {
                            WritingViewActivity.hideProgress(this@ShareExportTask.activity)
                        }
                    }
                })
        }
    }
}
