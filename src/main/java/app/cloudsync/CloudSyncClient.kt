@file:JvmName("CloudSyncClient")

package app.cloudsync

import android.content.Context
import android.util.ArrayMap
import android.util.ArraySet
import app.drawing.model.StoragePaths
import app.download.GoogleDriveSyncApiServiceImpl
import app.network.result.Result
import app.network.token.CloudStorage
import app.sync.SyncMachineId
import com.belvirix.flexcilnote.MainActivity
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import gdrive.auth.formatError
import java.io.File
import java.io.FileReader
import java.io.Reader
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import sync.SyncCallback

/**
 * The cloud-sync state and its work: the Drive account, the push token and sync requests.
 */
object FeatureFlags {
    /** A sync was asked for while it could not run; it is run once sync is possible again. */
    @JvmField
    var isSyncPending: Boolean = false

    fun isEnabled(): Boolean = isCloudEnabled()

    fun isSyncAvailable(): Boolean = isCloudEnabled()

    /** Synced documents may still be downloading from the Drive account (FileItem.remoteSource). */
    fun isOnDemandDownloadEnabled(): Boolean = isCloudEnabled()

    /** No Drive account is connected, so downloads started for one are dropped. */
    val isDisconnected: Boolean get() = !isCloudEnabled()

    /** Marks whether the cloud copy is being overwritten; clearing it also clears the host's flag. */
    fun setOverwriting(context: Context, isOverwritten: Boolean) {
        overwriting = isOverwritten
        setSyncIsOverwritting(context, isOverwritten)
    }

@JvmField
var overwriting: Boolean = false

@JvmField
val cloudProvider: GoogleDriveSyncApiServiceImpl = GoogleDriveSyncApiServiceImpl()

@JvmField
val cloudStorage: CloudStorage = CloudStorage()

@JvmField
val deviceSet: ArraySet<Any> = ArraySet()

// Read from the saved file when it exists and parses, otherwise a fresh instance.
@JvmField
val syncState: SyncMachineId = run {
    val path = "%s/%s".format(StoragePaths.userFilesPath, "sync.mi.nosync")
    val file = File(path)
    if (file.exists() && file.isFile) {
        val builder = GsonBuilder()
        builder.excludeFieldsWithoutExposeAnnotation()
        val gson: Gson = builder.create()
        val reader: Reader = FileReader(path)
        try {
            // Gson returns null for an empty file. The !! turns that into an exception, caught
            // below, so the fresh instance is used instead.
            return@run gson.fromJson(reader, SyncMachineId::class.java)!!
        } catch (e: Exception) {
        } finally {
            // The reader is closed whether parsing succeeds or fails.
            reader.close()
        }
    }
    SyncMachineId()
}

@JvmField
var fcmToken: String = ""

@JvmField
val pendingRequests: CategoryLevel = CategoryLevel()

@JvmField
val syncTasks: ArrayMap<Any, Any> = ArrayMap()

@Throws(NoSuchAlgorithmException::class)
fun getAccountHash(): String {
    // With no signed-in account, only the prefix is hashed rather than failing.
    var bytes = StringBuilder().append("GOOGLEDRIVE:").append(cloudProvider.getUserAccount() ?: "").toString().toByteArray(Charsets.UTF_8)
    bytes = MessageDigest.getInstance("SHA-256").digest(bytes)
    var hex = ""
    // Each byte becomes two lowercase hex digits, for example 0x0a gives "0a", so the result is
    // always 64 characters.
    bytes.forEach { byte -> hex += "%02x".format(byte) }
    return hex
}

fun isCloudEnabled(): Boolean = cloudProvider.isSignedIn()

fun init(context: Context) {
    cloudProvider.init(context)
    app.download.GDriveDownloadManager.getInstance(context)
    app.cloudsync.CloudSyncPrefs.fcmListener = TokenListener()
    var token: String? = null
    try {
        // A failed read is only logged and handled like a missing token.
        token = context.getSharedPreferences("flexcilsconn_smb_pref", Context.MODE_PRIVATE).getString("fcmToken", "")
    } catch (e: Exception) {
        e.printStackTrace()
    }
    // With no stored token, the device id is used until TokenListener receives one.
    if (token.isNullOrEmpty()) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener(app.mainui.TaskCompleteHandler(context, 1))
        token = app.cloudsync.CloudSyncPrefs.getDeviceId(context)
    }
    fcmToken = String(token.toCharArray())
}

fun onCloudDisconnected(context: MainActivity, onSuccessed: () -> Unit, onError: (errorCode: Int, serverErrorMessage: String?) -> Unit) {
    // State is cleared and listeners stopped before the server call, so this happens even if token
    // removal fails.
    syncState.clear()
    for (entry in syncTasks) {
        (entry.value as SyncListener).onSyncStop()
    }
    // Both callbacks run on an IO thread. An exception is swallowed, and then neither callback
    // runs.
    CoroutineScope(Dispatchers.IO).launch {
        try {
            val res = cloudStorage.removePushToken(context, getAccountHash())
            if (res is Result.Success<*>) {
                onSuccessed()
                return@launch
            }
            // Non-success results map to fixed codes, which DriveApiErrors turns into a message.
            val code = when (res) {
                is Result.ApiError -> -901
                is Result.NetworkError -> -404
                else -> -99
            }
            onError(code, formatError(code, "removePushToken"))
        } catch (e: Exception) { }
    }
}

fun setSyncIsOverwritting(context: Context, isOverwritten: Boolean) {
    System.currentTimeMillis()
    // Only clearing the flag is scheduled, one second later on the main thread. A context that is
    // not a WritingHost is ignored.
    if (isOverwritten) {
        return
    }
    CoroutineScope(Dispatchers.Main).launch {
        delay(1000L)
        ((context as? WritingHost))?.onLog("isOverwrittened", false, null)
    }
}

/**
 * Syncs the given documents and recordings (every one when both lists are empty) with the
 * signed-in Drive account. [pendingStatusFile] hears when the run ends; [progress] follows it.
 */
fun requestSync(context: Context, log: String, targetDocKeys: List<*>, targetRecordingKeys: List<*>, pendingStatusFile: SyncCallback?, progress: CloudSyncObserver?) {
    CoroutineScope(Dispatchers.Main).launch(block = DocKeyRunnable(context, log, pendingStatusFile, progress, targetDocKeys))
}
}
