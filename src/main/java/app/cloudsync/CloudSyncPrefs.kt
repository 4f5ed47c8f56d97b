/*
 * Keeps a device-level machine identifier and the push-messaging token in one private
 * SharedPreferences file, and registers that token with cloud storage. getMachineId uses
 * getDeviceId for its raw id, hashes it once and caches the hash, so later calls return the stored
 * value. saveFcmToken stores the token and notifies fcmListener. Only when a connection is
 * requested and cloud sync is on does it start the sync listeners and register the token on an IO
 * coroutine. The success and error callbacks there are no-op objects, so a registration result has
 * no visible effect except a Toast when an exception is thrown.
 */
package app.cloudsync

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import android.widget.Toast
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.network.result.Result
import gdrive.auth.formatError

object CloudSyncPrefs {
    /**
     * Receives every token saveFcmToken gets, before the isCreateConnection check; null means
     * nobody is notified.
     */
    var fcmListener: FontEntry? = null

    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String {
        // A null android_id fails the assignment to the non-null String and lands in the catch, so
        // it falls back the same way as a short or blank id.
        try {
            val androidId: String =
                Settings.Secure.getString(context.contentResolver, "android_id")
            if (androidId.length > 4 && !androidId.isBlank()) {
                return androidId
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The fallback is not stored, so each call that reaches this line returns a different
        // uppercase UUID.
        return UUID.randomUUID().toString().uppercase()
    }

    fun getMachineId(context: Context, useUUID: Boolean): String {
        var machineId: String? = null
        try {
            val pref = context.getSharedPreferences("flexcilsconn_smb_pref", Context.MODE_PRIVATE)
            var machineIdSave: String? = pref.getString("machineId", "")
            // A cached non-empty value always wins, so useUUID only matters while the key is empty
            // or missing.
            if (machineIdSave != null && machineIdSave.isNotEmpty()) {
                return machineIdSave
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        var id: String
        // With useUUID true the raw id comes from android_id or its random fallback; with false it
        // is always a fresh random UUID.
        id = if (useUUID) {
            getDeviceId(context)
        } else {
            UUID.randomUUID().toString().uppercase()
        }

        // The stored id is the SHA-256 hex of the raw id
        try {
            val algorithm = MessageDigest.getInstance("SHA-256")
            val defaultBytes = id.toByteArray()
            algorithm.update(defaultBytes)
            val messageDigest = algorithm.digest()
            val hexString = StringBuffer()
            for (aMessageDigest in messageDigest) {
                // Masking with 0xFF turns a negative byte such as -1 into 255 ("ff") instead of
                // "ffffffff"; digits are not zero-padded, so 0x0A becomes "a" and the result can
                // be shorter than 64 characters.
                hexString.append(Integer.toHexString(0xFF and aMessageDigest.toInt()))
            }
            machineId = hexString.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        // If SHA-256 is unavailable, machineId stays null and the raw unhashed id is cached
        // instead.
        if (machineId != null) {
            id = machineId
        }
        val pref = context.getSharedPreferences("flexcilsconn_smb_pref", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString("machineId", id)
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate second call already finds the cached id.
        editor.apply()
        return id
    }

    private object EmptySuccessCallback : () -> Unit {
        override fun invoke() {}
    }

    private object ErrorCallback : (Int, String) -> Unit {
        override fun invoke(p1: Int, p2: String) {}
    }

    fun saveFcmToken(
        context: Context,
        token: String,
        isCreateConnection: Boolean
    ) {
        val pref =
            context.getSharedPreferences("flexcilsconn_smb_pref", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString("fcmToken", token)
        editor.apply()
        fcmListener?.onTokenReceived(token)
        if (!isCreateConnection) {
            return
        }
        val onSuccessed: () -> Unit = EmptySuccessCallback
        val onError: (Int, String) -> Unit = ErrorCallback
        if (FeatureFlags.isCloudEnabled()) {
            // Each value in syncTasks is cast to SyncListener; any other type throws
            // ClassCastException here, before the token check.
            for (obj in FeatureFlags.syncTasks) {
                (obj.value as SyncListener).onSyncStart()
            }
            val fcmToken = FeatureFlags.fcmToken
            // The value registered is FeatureFlags.fcmToken rather than the token argument; if it
            // is empty, nothing is sent and the no-op error callback gets -1.
            if (fcmToken.isEmpty()) {
                onError.invoke(-1, "fcm token is null")
                return
            }

            // The scope is created per call and tied to no lifecycle; nothing here cancels the
            // request.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    when (val result = FeatureFlags.cloudStorage.registerPushToken(
                        context,
                        FeatureFlags.getAccountHash(),
                        FeatureFlags.fcmToken
                    )) {
                        is Result.Success<*> -> {
                            onSuccessed()
                        }

                        else -> {
                            // Failure kinds map to fixed codes: ApiError gives -901, NetworkError
                            // -404, anything else -99; for example, a NetworkError reaches onError
                            // as formatError(-404, "registerPushToken").
                            val errorCode = when (result) {
                                is Result.ApiError -> -901
                                is Result.NetworkError -> -404
                                else -> -99
                            }
                            onError.invoke(
                                errorCode, formatError(
                                    errorCode,
                                    "registerPushToken"
                                )
                            )
                        }
                    }
                } catch (eA: Exception) {
                    // A Toast has to be shown from the main thread, so the exception is reported
                    // on Dispatchers.Main while the failed work ran on IO.
                    CoroutineScope(Dispatchers.Main).launch {
                        eA.printStackTrace()
                        Toast.makeText(context, eA.message ?: eA.toString(), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // Returning here keeps the error below for the cloud-disabled case only.
            return
        }

        onError.invoke(-1, "not need fcm connectionc")
    }
}
