package app.sync

import app.drawing.model.StoragePaths
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.File
import java.util.UUID

class SyncMachineId {
    @SerializedName("flxSyncMachine")
    @Expose
    private var syncMachineId: String = UUID.randomUUID().toString().uppercase()

    /** Per document key: what the last sync left in step on this device and on Drive. */
    @SerializedName("flxSyncDocuments")
    @Expose
    private var documents: MutableMap<String, DocumentSyncState>? = HashMap()

    /** Forgets this device's sync identity and document states; the next sync runs under a new one. */
    fun clear() {
        documents?.clear()
        regenerate()
        save()
    }

    /** The sync state of [docKey], made empty on first use. */
    fun documentState(docKey: String): DocumentSyncState =
        (documents ?: HashMap<String, DocumentSyncState>().also { documents = it }).getOrPut(docKey) { DocumentSyncState() }

    /** Writes the state where FeatureFlags.syncState reads it from ("sync.mi.nosync" in the user files). */
    fun save() {
        if (StoragePaths.userFilesPath.isEmpty()) return
        val file = File("%s/%s".format(StoragePaths.userFilesPath, "sync.mi.nosync"))
        file.parentFile?.mkdirs()
        file.writeText(GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this))
    }

    fun regenerate() {
        syncMachineId = UUID.randomUUID().toString().uppercase()
    }
}

/**
 * One document's files as the last sync left them: [syncedAt] is when that sync ended (device
 * clock); per relative path, the Drive file id and the Drive modifiedTime seen then.
 */
class DocumentSyncState {
    @Expose
    @SerializedName("syncedAt")
    var syncedAt: Long = 0L

    @Expose
    @SerializedName("fileIds")
    val fileIds: MutableMap<String, String> = HashMap()

    @Expose
    @SerializedName("remoteTimes")
    val remoteTimes: MutableMap<String, String> = HashMap()
}
