/*
 * Shares a file through the system chooser. The file is wrapped in a FileProvider content URI, and
 * the URI plus path, name and MIME type extras go on a SEND intent. URI access is granted to each
 * app that can handle the chooser, and the chooser is started for a result.
 */
package app.mainui

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import androidx.core.content.FileProvider
import com.belvirix.flexcilnote.MainActivity
import java.io.File

internal class ShareFileTask(
    private val mimeType: String,
    private val activity: MainActivity,
    private val sharedFile: File,
    private val sharedFilePath: String,
    private val shareFileName: String,
) : Runnable {
    override fun run() {
        val intent = Intent()
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.setAction("android.intent.action.SEND")
        intent.setType(mimeType)
        // The authority is the package name plus .sharefileprovider; it must match a provider
        // declared for this app, or getUriForFile fails.
        val uriForFile = FileProvider.getUriForFile(this.activity, this.activity.packageName + ".sharefileprovider", sharedFile)
        intent.putExtra("flexciluri", sharedFilePath)
        intent.putExtra("flexcilfilename", shareFileName)
        intent.putExtra("flexcilmimetype", String(mimeType.toCharArray()))
        intent.putExtra("android.intent.extra.STREAM", uriForFile)
        val createChooser = Intent.createChooser(intent, "Share Notewell PDF")
        // From Android 13, queryIntentActivities takes a flags object, here from
        // IntentQueryFlags.defaultOnly; older releases take the int flag.
        val list = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.activity.packageManager.queryIntentActivities(createChooser, androidx.activity.IntentQueryFlags.defaultOnly())
        } else {
            this.activity.packageManager.queryIntentActivities(createChooser, PackageManager.MATCH_DEFAULT_ONLY)
        }
        val list2: List<ResolveInfo> = list
        // Read and write access is granted to each resolved package, in addition to the flags set
        // on the intent.
        for (i in list2) {
            this.activity.grantUriPermission(i.activityInfo.packageName, uriForFile, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        // The chooser's result returns to the activity with request code 4511.
        this.activity.startActivityForResult(createChooser, 4511)
    }
}
