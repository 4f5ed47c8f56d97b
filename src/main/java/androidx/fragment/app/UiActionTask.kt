package androidx.fragment.app

import android.content.Intent
import android.widget.Toast
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationLayout

/**
 * Runnable posted to the UI thread; [kind] picks the action and fixes the types of [a], [b] and
 * [c]: 4 reports a failed purchase check (activity, message, completion), 5 opens a document in
 * the editor (activity, document key, key maps), 7 shares a copied recording (file path, editor,
 * file name), 11 lists the files navigator's folder again after
 * a folder was edited (folder key, files list), 10 duplicates a copyright-registered document as
 * [UiThreadTask] kind 4 does, 12 loads another document into the popup note as [PopupNoteRunnable] kind 5 does.
 */
class UiActionTask(val kind: Int, val a: Any?, val b: Any?, val c: Any?) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            4 -> {
                val activity = a as MainActivity
                Toast.makeText(activity, b as String, Toast.LENGTH_SHORT).show()
                (c as () -> Unit)()
            }
            5 -> {
                val activity = a as MainActivity
                val intent = Intent(activity, WritingViewActivity::class.java)
                intent.putExtra("openfilekey", b as String?)
                activity.startActivity(intent)
            }
            7 -> {
                // A recording copied for sharing (DeferredTask kind 1): offered to other apps as
                // an m4a file, with the app's own extras that its save-to-device target reads.
                val file = java.io.File(a as String)
                val activity = b as WritingViewActivity
                val uri = androidx.core.content.FileProvider.getUriForFile(activity, "${activity.packageName}.sharefileprovider", file)
                val send = Intent(Intent.ACTION_SEND).setType("audio/m4a")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra("flexciluri", file.path)
                    .putExtra("flexcilfilename", c as String)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                activity.startActivity(Intent.createChooser(send, c))
            }
            10 -> UiThreadTask(4, a, b, c).run()
            11 -> (b as PDFFilesNavigationLayout).refreshListForType()
            12 -> PopupNoteRunnable(5, a, b, c).run()
        }
    }
}
