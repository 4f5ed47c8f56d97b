package app.mainui

import android.content.Intent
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
        // Read and write URI grants let the receiving app open the content URI.
        intent.addFlags(1)
        intent.addFlags(2)
        intent.setAction("android.intent.action.SEND")
        intent.setType(mimeType)
        val uriForFile = FileProvider.getUriForFile(this.activity, this.activity.packageName + ".sharefileprovider", sharedFile)
        intent.putExtra("flexciluri", sharedFilePath)
        intent.putExtra("flexcilfilename", shareFileName)
        intent.putExtra("flexcilmimetype", String(mimeType.toCharArray()))
        intent.putExtra("android.intent.extra.STREAM", uriForFile)
        val createChooser = Intent.createChooser(intent, "Share Notewell PDF")
        val list = if (Build.VERSION.SDK_INT >= 33) {
            this.activity.packageManager.queryIntentActivities(createChooser, androidx.activity.IntentQueryFlags.defaultOnly())
        } else {
            this.activity.packageManager.queryIntentActivities(createChooser, 65536)
        }
        val list2: List<ResolveInfo> = list
        // Every app that can handle the chooser also gets read and write access to the URI up
        // front.
        for (i in list2) {
            this.activity.grantUriPermission(i.activityInfo.packageName, uriForFile, 3)
        }
        // The result comes back under request code 4511.
        this.activity.startActivityForResult(createChooser, 4511)
    }
}
