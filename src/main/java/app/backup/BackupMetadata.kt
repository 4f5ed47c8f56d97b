package app.backup

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Locale

/** [version] is the backup format's; a restore reads it back from the backup's info file. */
class BackupMetadata(appVersion: String = "", version: String = String.format(Locale.US, "%d.%d.%d", 4, 0, 0)) {
    @Expose
    @SerializedName("appName")
    private val appName: String = "NoteApp_Android"

    /**
     * Uses the device default locale and local time, for example "2024-05-01 13.07.42", with dots
     * separating time fields.
     */
    @Expose
    @SerializedName("backupDate")
    private val backupDate = SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(System.currentTimeMillis())

    /**
     * "4.0.0" for a backup made here; Locale.US keeps the digits ASCII whatever the device locale.
     */
    @Expose
    @SerializedName("version")
    val version = version

    @Expose
    @SerializedName("appVersion")
    private val appVersion: String = appVersion
}
