package app.download

import android.content.Context
import android.util.ArrayMap
import app.text.ServiceConfig
import apiresult.Result
import cloudsync.CloudSyncErrors
import cloudsync.CloudSyncManager
import app.drive.GoogleDriveFilesResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GoogleDriveSyncApiServiceImpl {
    /**
     * Starts at construction time and is refreshed by both the token check and the folder lookup.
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
        // The folder lookup always allows 60 seconds, while checkAccessToken lets the caller pick
        // the timeout.
        this.requestExecutor.execute(context, 60000L, CbOnSuccessAction(onSuccess, onError), onError, onNeedReauthorizeService)
    }

    public fun checkAccessToken(
        context: Context,
        timeout: Long,
        onSuccess: () -> Unit,
        onError: (Int, String) -> Unit,
        onNeedReauthorizeService: () -> Unit
    ) {
        lastCheckAppFolderTimeStamp = System.currentTimeMillis()
        // The token string is dropped; the caller only learns that a token could be obtained.
        this.requestExecutor.execute(context, timeout, { _: String -> onSuccess() }, onError, onNeedReauthorizeService)
    }

    internal inner class CbOnSuccessAction(
        private val onSuccess: (GoogleDriveFilesResponse) -> Unit,
        private val onError: (Int, String) -> Unit
    ) : (String) -> Unit {
        override fun invoke(
            token: String) {
            // A new scope is made on each call and not kept, so the request cannot be cancelled
            // from here, and the callbacks run on an IO thread.
            CoroutineScope(Dispatchers.IO).launch {
                lastCheckAppFolderTimeStamp = System.currentTimeMillis()
                val serviceConfig = ServiceConfig()
                serviceConfig.baseUrl = "https://www.googleapis.com/"
                serviceConfig.interceptors.add(DriveApiFactory.AuthHeaderInterceptor(token))
                // Looks up the app's sync folder owned by the signed-in user.
                val result = DriveApiFactory.createDriveApi(serviceConfig).listFiles(
                    mapOf(
                        "corpora" to "user",
                        "q" to "'me' in owners and trashed = false and mimeType = 'application/vnd.google-apps.folder' and appProperties has {key = 'Belvirix' and value = 'MakeFromBelvirix'} and appProperties has {key = 'SyncId' and value = 'Belvirix'}",
                        "fields" to "files(mimeType, name, id, createdTime, modifiedTime, size, parents, trashed, appProperties)"
                    )
                )
                when (result) {
                    is Result.Success -> {
                        val files = result.data
                        // A success with null data calls neither onSuccess nor onError, so the
                        // caller gets no reply.
                        if (files != null) {
                            onSuccess(files)
                        }
                    }
                    is Result.HttpError -> {
                        onError(result.code, CloudSyncErrors.httpErrorMessage(result.code, result.body, "checkNotewiseExist"))
                    }
                    else -> {
                        // Network failures report -404 and every other non-HTTP failure reports
                        // -99, keeping these apart from real HTTP codes.
                        val code = if (result is Result.NetworkError) -404 else -99
                        onError(code, CloudSyncErrors.errorMessage(code, "checkNotewiseExist"))
                    }
                }
            }
        }
    }
}
