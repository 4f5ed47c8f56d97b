package app.sync

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.UUID

class SyncMachineId {
    @SerializedName("flxSyncMachine")
    @Expose
    private var syncMachineId: String = UUID.randomUUID().toString().uppercase()

    /** Forgets this device's sync identity; the next sync runs under a new one. */
    fun clear() = regenerate()

    fun regenerate() {
        syncMachineId = UUID.randomUUID().toString().uppercase()
    }
}
