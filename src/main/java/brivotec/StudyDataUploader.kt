/*
 * Uploads study-record files to a server as one multipart POST, then makes one more pass over JSON
 * files left in the account's log folder. Callers use isNetworkAvailable, which checks the
 * uploading flag and then connectivity. uploadFiles sets the flag and builds a batch capped by
 * file count and total size on an IO coroutine. It deletes the batch's files only when the
 * response text contains "success". When checkLeftFiles is true, it calls itself again with a
 * fresh folder listing and checkLeftFiles false, so there are at most two requests. onSended runs
 * on the IO coroutine, and each call invokes onFailed only before launching its coroutine.
 */
package brivotec

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.cloudsync.CloudSyncPrefs
import app.drawing.model.StoragePaths
import app.education2.EduClient
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

class StudyDataUploader {
    /**
     * Written from the IO coroutine and read from the caller's thread; while it is true,
     * isNetworkAvailable reports false, so a caller does not start a second upload.
     */
    @Volatile
    private var uploading = false

    /**
     * Answers whether an upload may start now, not only whether a network exists; uploadFiles
     * itself checks connectivity alone.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        if (uploading)
            return false

        return isNetworkConnected(context)
    }

    /**
     * Counts the device as connected only when the active network reports Wi-Fi, cellular or
     * Ethernet transport; a missing active network or missing capabilities gives false.
     */
    private fun isNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetwork
        val capabilities = activeNetwork?.let { cm.getNetworkCapabilities(it) }

        return activeNetwork != null && capabilities != null && (
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                )
    }

    /**
     * Sends one batch from fileList; when checkLeftFiles is true, one follow-up pass runs over the
     * account's log folder.
     */
    @SuppressLint("ImplicitSamInstance")
    fun uploadFiles(
        context: Context,
        sconnUserAccount: String,
        fileList: List<String>,
        checkLeftFiles: Boolean,
        onSended: () -> Unit,
        onFailed: () -> Unit
    ) {
        // Failures found here are reported synchronously and leave the uploading flag unchanged.
        if (!isNetworkConnected(context)) {
            onFailed()
            return
        }

        val numberOfFilesPerRequest = 99 // 1회 요청당 파일 개수 최대.
        val maximumSizePerFile = 8 * 1024 * 1024 // 파일 하나 및 요청 전체의 최대 크기. (8MB)
        val token = EduClient.getAuthToken(context) ?: run {
            onFailed()
            return
        }

        // Set before launch so an isNetworkAvailable call that runs before the coroutine starts
        // already sees an upload in progress.
        uploading = true
        CoroutineScope(Dispatchers.IO).launch {
            var isSuccess = false

            try {
                uploading = true
                val client = OkHttpClient()
                val machineId = CloudSyncPrefs.getMachineId(context, false)

                val mediaType = "application/octet-stream".toMediaType()
                val multiPart = MultipartBody.Builder().setType(MultipartBody.FORM)

                var fileCount = 0 // 최대 업로드 할 수 있는 파일 개수 제한을 위한 카운터.

                var sumOfSizeInBytes: Long = 0 // 총 바이트 크기 합계
                // Files sent, and files too large ever to be sent; the rest wait for a later pass.
                val doneFiles = mutableListOf<String>()
                // Example with the 8 MB cap: for files of 3, 4 and 2 MB, the first two sum to 7 MB
                // and are added, and the third raises the sum to 9 MB and breaks the loop. It
                // stays on disk for a later pass, while a single 10 MB file is skipped but listed
                // in doneFiles. Count works the same way: the 100th file makes fileCount 100 and
                // breaks, so at most 99 parts are sent.
                for (file in fileList) {
                    val localFile = File(file)
                    val size = localFile.length()

                    // 파일 이름 구함.
                    val fileName = file.substringAfterLast("/")

                    //---------------------------------------------------------
                    // 각 파일이 기준 크기를 초과하면 제외
                    //---------------------------------------------------------
                    if (size > maximumSizePerFile) {
                        doneFiles.add(file)
                        continue
                    }
                    fileCount++
                    sumOfSizeInBytes += size

                    // 개수나 총 크기가 기준을 넘으면 현재까지 모은 파일만 전송한다.
                    if (fileCount > numberOfFilesPerRequest || sumOfSizeInBytes > maximumSizePerFile) {
                        break
                    }
                    //---------------------------------------------------------
                    // 파일 크기가 기준 이내면 멀티 파트 리스트에 추가한다.
                    //---------------------------------------------------------
                    multiPart.addFormDataPart(fileName, fileName, localFile.asRequestBody(mediaType))
                    doneFiles.add(file)
                }

                // When no part was added, OkHttp's build() throws, and the catch below ends the
                // coroutine.
                val body = multiPart.build()
                // The base URL comes from EduClient.baseUrl under UPLOAD_URL_PROPERTY with a
                // default, and the endpoint path is appended; the machine id and bearer token go
                // in headers.
                val request =
                    Request.Builder()
                        .url(EduClient.baseUrl(UPLOAD_URL_PROPERTY, "https://api.studyapp.example/v2/") + "fsc/u/studying")
                        .post(body)
                        .addHeader("x-device-id", machineId)
                        .addHeader("Authorization", "Bearer $token")
                        .build()
                // Blocks the IO thread; the body text is read whatever the HTTP status, so success
                // is judged only by the check below.
                val result = client.newCall(request).execute().body?.string()
                uploading = false

                // Case-insensitive substring match anywhere in the body; on any other reply, no
                // file is deleted and no callback runs.
                if (result == null || !result.contains("success", true)) {
                    return@launch
                }

                // 전송했거나 보낼 수 없는 파일만 지운다.
                doneFiles.forEach { file ->
                    File(file).delete()
                }

                // 갱신이 잘 되었으면 재귀적으로 남은 파일들을 전송하게 된다.
                isSuccess = checkLeftFiles
            } catch (e: Exception) {
                // Any exception while building, sending or deleting ends the coroutine with the
                // flag cleared and calls neither callback.
                uploading = false
                return@launch
            }

            try {
                //---------------------------------------------------------
                // 폴더에 남아 있는 json 파일들을 찾아 재귀 호출로 다시 전송 시도한다.
                //---------------------------------------------------------
                if (isSuccess) {
                    val updatedFileList = mutableListOf<String>()
                    // Follow-up pass: collects paths in the account's log folder whose text after
                    // the last dot is "json".
                    val sslogPath = StoragePaths.accountLogPath(sconnUserAccount)
                    File(sslogPath).apply {
                        // listFiles gives null when the path is not a readable directory; then
                        // nothing is collected and onSended runs.
                        listFiles()?.forEach { file ->
                            val path = file.absolutePath
                            val extension = path
                                .substringAfterLast("/")
                                .substringAfterLast(".")

                            if (extension != "json")
                                return@forEach

                            File(path).also { fb ->
                                if (fb.isFile && fb.exists()) {
                                    updatedFileList.add(path)
                                }
                            }
                        }
                    }

                    // The nested call does its own connectivity and token checks and launches its
                    // own coroutine; this coroutine returns so that onSended is called once, by
                    // the inner pass.
                    if (updatedFileList.isNotEmpty()) {
                        uploadFiles(
                            context,
                            sconnUserAccount,
                            updatedFileList,
                            false,
                            onSended,
                            onFailed
                        )
                        return@launch
                    }
                }
                // Reached after a successful request when no follow-up was allowed or no JSON
                // files remain.
                onSended()
            } catch (e: Exception) {
            }
        }
    }

    companion object {
        /** System property naming the study-record upload service's base URL (read through EduClient.baseUrl). */
        const val UPLOAD_URL_PROPERTY = "edu.study.upload.url"
    }
}
