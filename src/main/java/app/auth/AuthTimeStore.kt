/*
 * Builds PDF attachment directory paths and stores sign-in time data. saveAuthTime refreshes the
 * AuthInfo's local expiring time, serializes the whole object to JSON with Gson, and writes it to
 * the app-private DraroRiaTime file. setAuthInfo only forwards to saveAuthTime and returns its
 * result.
 */
package app.auth

import android.content.Context
import app.draroria.AuthInfo
import app.drawing.model.StoragePaths
import com.google.gson.GsonBuilder
import java.io.IOException
import java.io.StringWriter

object AuthTimeStore {

    @JvmStatic
    fun resolveAttachmentDir(subPath: String?): String {
        var basePath: String
        // A null subPath builds the fixed path <userFilesPath>/Documents/attachment/PDF, so
        // "/files" gives "/files/Documents/attachment/PDF". Any other value is passed to
        // StoragePaths.
        if (subPath == null) {
            val documentsPath = String.format("%s/%s", *arrayOf(StoragePaths.userFilesPath, "Documents"))
            basePath = String.format("%s/%s", *arrayOf(documentsPath, "attachment/PDF"))
        } else {
            basePath = StoragePaths.documentPdfAttachmentPath(subPath)
        }
        return basePath
    }

    @JvmStatic
    @Throws(IOException::class)
    /** Stores the sign-in time of [authInfo]; the name the courses-site client calls it by. */
    fun setAuthInfo(context: Context, authInfo: AuthInfo): Boolean = saveAuthTime(context, authInfo)

    fun saveAuthTime(context: Context, authInfo: AuthInfo): Boolean {
        // The expiring time is refreshed before serializing, so the saved JSON carries the updated
        // value.
        authInfo.updateLocalExpiringTime()
        val gson = GsonBuilder().create()
        val writer = StringWriter()
        gson.toJson(authInfo, writer)
        writer.flush()
        writer.close()
        val jsonString = writer.toString()
        // Empty JSON writes nothing and returns false; mode 0 replaces any earlier DraroRiaTime
        // file.
        if (jsonString.isNotEmpty()) {
            val fileOutputStream = context.openFileOutput("DraroRiaTime", 0)
            fileOutputStream.write(jsonString.toByteArray(Charsets.UTF_8))
            fileOutputStream.close()
            return true
        }
        return false
    }
}
