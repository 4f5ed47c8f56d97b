/*
 * Holds one page of a Drive file listing as Gson fills it: the file list plus an optional
 * next-page token, with value equality over both fields.
 */
package app.drive

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GoogleDriveFilesResponse {

    @Expose
    @SerializedName("nextPageToken")
    private var nextPageToken: String? = null

    @Expose
    @SerializedName("files")
    lateinit var files: List<GoogleDriveFile>
        private set

    /**
     * files is lateinit, so deserialization must set it before equals, hashCode or toString run,
     * because reading an unset lateinit throws.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GoogleDriveFilesResponse) return false
        if (nextPageToken != other.nextPageToken) return false
        return files == other.files
    }

    override fun hashCode(): Int {
        var result = nextPageToken?.hashCode() ?: 0
        result = 31 * result + files.hashCode()
        return result
    }

    override fun toString(): String {
        return "FlxGoogleDriveSyncFilesResponse(pageToken=$nextPageToken, files=$files)"
    }
}
