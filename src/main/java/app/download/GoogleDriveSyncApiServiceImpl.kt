/*
 * Wraps the saved Drive sign-in and the lookup of the app's sync folder. Each request first asks
 * CloudSyncManager for an auth session. When a token arrives, CbOnSuccessAction builds a DriveApi
 * on the IO dispatcher and queries for the folder. It then reports the file listing, or an error
 * code with a message, through the caller's callbacks. lastCheckAppFolderTimeStamp is refreshed
 * both when a token check starts and when a folder query begins.
 */
package app.download

import android.content.Context
import android.util.ArrayMap
import app.text.ServiceConfig
import app.network.result.Result
import gdrive.auth.formatError
import gdrive.auth.parseRefreshError
import gdrive.auth.CloudSyncManager
import app.drive.GoogleDriveFilesResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GoogleDriveSyncApiServiceImpl {
    /**
     * Starts at construction time and is overwritten by checkAccessToken and by each folder query.
     */
    public var lastCheckAppFolderTimeStamp: Long = System.currentTimeMillis()
    val cachedResults = ArrayMap<String, Any>()
    val requestExecutor = CloudSyncManager()
    public fun requestWithToken(
        context: Context,
        onSuccess: (GoogleDriveFilesResponse) -> Unit,
        onError: (Int, String) -> Unit,
        onNeedReauthorizeService: () -> Unit
    ) {
        // The timeout is fixed at 60000 ms here, while checkAccessToken takes it from the caller.
        this.requestExecutor.fetchAuthSession(context, 60000L, CbOnSuccessAction(onSuccess, onError), onError, onNeedReauthorizeService)
    }

    public fun checkAccessToken(
        context: Context,
        timeout: Long,
        onSuccess: () -> Unit,
        onError: (Int, String) -> Unit,
        onNeedReauthorizeService: () -> Unit
    ) {
        lastCheckAppFolderTimeStamp = System.currentTimeMillis()
        // The token itself is dropped; only success is signalled.
        this.requestExecutor.fetchAuthSession(context, timeout, { _: String -> onSuccess() }, onError, onNeedReauthorizeService)
    }

    /** Loads the saved Drive tokens, so isSignedIn answers from them. */
    fun init(context: Context) {
        requestExecutor.loadTokenInfo(context)
    }

    fun isSignedIn(): Boolean = requestExecutor.isSignedIn()

    /** Signs the Drive account out of this device: its saved tokens are dropped. */
    fun clearAccount(context: Context) {
        requestExecutor.clearTokens(context)
    }

    /** The signed-in account's e-mail address, or null without an account. */
    fun getUserAccount(): String? = requestExecutor.getEmailId()

    /** Reaches the app's sync folder with the saved account; same callbacks as [requestWithToken]. */
    fun connect(
        context: Context,
        onSuccess: (GoogleDriveFilesResponse) -> Unit,
        onError: (Int, String) -> Unit,
        onNeedReauthorizeService: () -> Unit
    ) = requestWithToken(context, onSuccess, onError, onNeedReauthorizeService)

    internal inner class CbOnSuccessAction(
        private val onSuccess: (GoogleDriveFilesResponse) -> Unit,
        private val onError: (Int, String) -> Unit
    ) : (String) -> Unit {
        override fun invoke(
            token: String) {
            // Callbacks run on an IO thread, not the caller's thread; the scope is not kept, so
            // the job cannot be cancelled from here.
            CoroutineScope(Dispatchers.IO).launch {
                lastCheckAppFolderTimeStamp = System.currentTimeMillis()
                val serviceConfig = ServiceConfig(false)
                serviceConfig.baseUrl = DriveApiFactory.driveBaseUrl()
                serviceConfig.interceptors.add(DriveApiFactory.AuthHeaderInterceptor(token))
                // Looks up the app's sync folder owned by the signed-in user.
                val result = DriveApiFactory.createDriveApi(serviceConfig).listFiles(
                    mapOf(
                        "corpora" to "user",
                        "q" to "'me' in owners and trashed = false and mimeType = 'application/vnd.google-apps.folder' and appProperties has {key = 'Belvirix' and value = 'MakeFromBelvirix'} and appProperties has {key = 'SyncId' and value = 'Belvirix'}",
                        "fields" to "files(mimeType, name, id, createdTime, modifiedTime, size, parents, trashed, appProperties)"
                    )
                )
                // A success with a null body calls neither callback.
                when (result) {
                    is Result.Success -> {
                        val files = result.body
                        if (files != null) {
                            onSuccess(files)
                        }
                    }
                    is Result.ApiError -> {
                        // The HTTP code is both reported as is and passed to parseRefreshError to
                        // build the message.
                        onError(result.code, parseRefreshError(result.code, result.errorMessage, "checkNotewiseExist"))
                    }
                    else -> {
                        // A network failure maps to -404 and any other result kind to -99; both
                        // messages come from formatError with the same tag.
                        val code = if (result is Result.NetworkError) -404 else -99
                        onError(code, formatError(code, "checkNotewiseExist"))
                    }
                }
            }
        }
    }
}
