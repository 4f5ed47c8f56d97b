package app.cloudsync

import android.content.Context
import android.util.Log
import app.download.DriveApi
import app.document.core.DocumentManager
import app.download.DriveApiFactory
import app.download.GDriveDownloadManager
import app.download.GoogleDriveSyncApiServiceImpl
import app.drawing.model.StoragePaths
import app.drive.GoogleDriveFile
import app.fileitem.FileItem
import app.pdf.session.CacheRegistry
import app.network.result.Result
import app.sync.SyncMachineId
import app.text.ServiceConfig
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentInfo
import com.google.gson.JsonObject
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import syncconflict.ConflictChoice

/**
 * The sync engine one DocKeyRunnable run drives: brings the library's documents (one folder per
 * document key under StoragePaths.documentsPath) in step with the app's folder on the signed-in
 * Drive. Each document file is one Drive file in that folder, tagged with its document key and
 * relative path in appProperties. Files changed here since the document's last sync are pushed;
 * Drive files new or changed there are pulled. Where both sides changed, [decide] (the first
 * sync / conflict decision popup) chooses. What each sync leaves is kept in [state].
 */
class DocumentSync(
    private val context: Context,
    private val provider: GoogleDriveSyncApiServiceImpl,
    private val state: SyncMachineId,
    private val decide: suspend (docKey: String) -> ConflictChoice
) {
    /** Syncs [targetDocKeys] (every document when empty); true when every step succeeded. */
    suspend fun run(targetDocKeys: List<*>): Boolean {
        val token = accessToken() ?: return false
        val config = ServiceConfig(false)
        config.baseUrl = DriveApiFactory.driveBaseUrl()
        config.interceptors.add(DriveApiFactory.AuthHeaderInterceptor(token))
        val api = DriveApiFactory.createDriveApi(config)
        val folderId = findOrCreateFolder(api) ?: return false
        val listed = api.listFiles(mapOf(
            "corpora" to "user",
            "pageSize" to "1000",
            "q" to "'$folderId' in parents and trashed = false and appProperties has {key = '$APP_KEY' and value = '$APP_VALUE'}",
            "fields" to "files(id, name, mimeType, modifiedTime, appProperties)"
        ))
        if (listed !is Result.Success || listed.body == null) return false
        val remote = listed.body.files.filter { it.appProperties?.get(DOC_KEY) != null }
            .groupBy { it.appProperties!!.getValue(DOC_KEY) }
        val root = File(StoragePaths.documentsPath)
        val local = root.listFiles()?.filter { it.isDirectory }?.map { it.name }.orEmpty()
        val keys = (local + remote.keys).toSortedSet()
            .filter { targetDocKeys.isEmpty() || targetDocKeys.contains(it) }
        var ok = true
        for (key in keys) {
            ok = syncDocument(api, token, folderId, key, File(root, key), remote[key].orEmpty()) && ok
        }
        state.save()
        joinLibrary(keys)
        return ok
    }

    /**
     * Documents that came down from Drive and that the library does not list yet join its top
     * level; the list is saved as a merge (a change sync made, not the user).
     */
    private fun joinLibrary(keys: List<String>) {
        val arrived = keys.filter { DocumentManager.findDocument(it) == null && DocumentManager.findTrashDocument(it) == null }
            .mapNotNull { DocumentInfo.DocumentInfoLoader.load(File(StoragePaths.documentsPath, "$it/info").path) }
        if (arrived.isEmpty()) return
        arrived.forEach { CacheRegistry.documentList.add(FileItem(it)) }
        DocumentManager.saveDocumentList(true)
    }

    private suspend fun syncDocument(api: DriveApi, token: String, folderId: String, key: String, dir: File, remoteFiles: List<GoogleDriveFile>): Boolean {
        val docState = state.documentState(key)
        val localFiles = dir.walkTopDown().filter { it.isFile && !it.name.endsWith(".nosync") }
            .associateBy { it.relativeTo(dir).invariantSeparatorsPath }
        val remoteByPath = remoteFiles.filter { it.appProperties?.get(PATH_KEY) != null }
            .associateBy { it.appProperties!!.getValue(PATH_KEY) }
        val pushes = localFiles.filter { (path, file) ->
            remoteByPath[path] == null || file.lastModified() > docState.syncedAt
        }.keys
        val pulls = remoteByPath.filter { (path, file) ->
            localFiles[path] == null || docState.remoteTimes[path] != file.modifiedTime
        }.keys
        val both = pushes.intersect(pulls)
        var choice = ConflictChoice.MERGE
        // Files changed on both sides since the last sync: the user decides for the document.
        if (both.isNotEmpty()) {
            choice = decide(key)
            if (choice == ConflictChoice.CANCEL) return true
        }
        var ok = true
        for (path in pushes) {
            if (path in both && choice != ConflictChoice.HIGHPRIORTY_UPLOAD) continue
            ok = push(api, folderId, key, path, localFiles.getValue(path), remoteByPath[path]) && ok
        }
        val downloads = pulls.filter { path -> path !in both || choice == ConflictChoice.HIGHPRIORTY_DOWNLOAD }
            .associate { path -> remoteByPath.getValue(path) to File(dir, path) }
        ok = pull(token, key, downloads) && ok
        // A merge leaves files changed on both sides to a later decision.
        if (ok && (both.isEmpty() || choice != ConflictChoice.MERGE)) docState.syncedAt = System.currentTimeMillis()
        return ok
    }

    private suspend fun push(api: DriveApi, folderId: String, key: String, path: String, file: File, existing: GoogleDriveFile?): Boolean {
        val content = file.asRequestBody(OCTET)
        val result = if (existing != null) {
            api.updateFile(existing.id, content)
        } else {
            val metadata = JsonObject().apply {
                addProperty("name", "$key/$path")
                add("parents", com.google.gson.JsonArray().apply { add(folderId) })
                add("appProperties", JsonObject().apply {
                    addProperty(APP_KEY, APP_VALUE)
                    addProperty(DOC_KEY, key)
                    addProperty(PATH_KEY, path)
                })
            }
            api.uploadFile(MultipartBody.Builder().setType("multipart/related".toMediaType())
                .addPart(metadata.toString().toRequestBody(JSON))
                .addPart(content)
                .build())
        }
        if (result !is Result.Success || result.body == null) {
            Log.d("sync", "upload $key/$path failed: $result")
            return false
        }
        val docState = state.documentState(key)
        docState.fileIds[path] = result.body.id
        result.body.modifiedTime?.let { docState.remoteTimes[path] = it }
        return true
    }

    /**
     * Downloads the Drive files to their local [targets] through the app's download manager
     * (GDriveDownloadManager, at the Drive address set), whose listener marks each one
     * DOWNLOADED, or CANCELED after an error.
     */
    private suspend fun pull(token: String, key: String, targets: Map<GoogleDriveFile, File>): Boolean {
        if (targets.isEmpty()) return true
        val manager = GDriveDownloadManager.getInstance(context) ?: return false
        val statuses = targets.mapValues { (remote, target) ->
            target.parentFile?.mkdirs()
            GDriveDownloadManager.GDriveDownloadStatus(manager.groupId, GDriveDownloadManager.DownloadState.READY, target.path, System.currentTimeMillis())
                .also { synchronized(manager.lock) { manager.downloads[remote] = it } }
        }
        manager.enqueueDownloads(token, statuses.size, false)
        val done = listOf(GDriveDownloadManager.DownloadState.DOWNLOADED, GDriveDownloadManager.DownloadState.CANCELED)
        withTimeoutOrNull(DOWNLOAD_TIMEOUT_MS) {
            while (statuses.values.any { it.status !in done }) delay(50)
        }
        val docState = state.documentState(key)
        var ok = true
        for ((remote, status) in statuses) {
            if (status.status != GDriveDownloadManager.DownloadState.DOWNLOADED) {
                Log.d("sync", "download $key/${remote.name} failed: ${status.status}")
                ok = false
                continue
            }
            val path = remote.appProperties!!.getValue(PATH_KEY)
            docState.fileIds[path] = remote.id
            remote.modifiedTime?.let { docState.remoteTimes[path] = it }
        }
        return ok
    }

    /** The app's sync folder, as GoogleDriveSyncApiServiceImpl looks it up; made when missing. */
    private suspend fun findOrCreateFolder(api: DriveApi): String? {
        val found = suspendCancellableCoroutine<List<GoogleDriveFile>?> { cont ->
            provider.requestWithToken(context, { if (cont.isActive) cont.resume(it.files) },
                { _, _ -> if (cont.isActive) cont.resume(null) }, { if (cont.isActive) cont.resume(null) })
        } ?: return null
        found.firstOrNull()?.let { return it.id }
        val created = api.createFile(JsonObject().apply {
            addProperty("name", APP_KEY)
            addProperty("mimeType", "application/vnd.google-apps.folder")
            add("appProperties", JsonObject().apply {
                addProperty(APP_KEY, APP_VALUE)
                addProperty("SyncId", APP_KEY)
            })
        })
        return (created as? Result.Success)?.body?.id
    }

    private suspend fun accessToken(): String? = suspendCancellableCoroutine { cont ->
        provider.requestExecutor.fetchAuthSession(context, 60000L, { if (cont.isActive) cont.resume(it) },
            { _, _ -> if (cont.isActive) cont.resume(null) }, { if (cont.isActive) cont.resume(null) })
    }

    private companion object {
        const val APP_KEY = "Belvirix"
        const val APP_VALUE = "MakeFromBelvirix"
        const val DOC_KEY = "docKey"
        const val PATH_KEY = "path"
        const val DOWNLOAD_TIMEOUT_MS = 120_000L
        val OCTET = "application/octet-stream".toMediaType()
        val JSON = "application/json; charset=UTF-8".toMediaType()
    }
}
