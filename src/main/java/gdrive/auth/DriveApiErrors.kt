/*
 * Builds the error text used for Drive token failures. formatError tags a call location with a
 * family name chosen by the negative code. parseRefreshError turns an HTTP error status and body
 * into a message, and for a 401 UNAUTHENTICATED body returns the app's permission-denied text.
 */
package gdrive.auth

import app.control.DrawingResources
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.StringReader

/**
 * For example, (-404, "refreshToken") gives "(-404)GDRVNET(refreshToken)". Codes not listed, such
 * as -90, fall to GDRVException.
 */
internal fun formatError(code: Int, apiLocation: String): String =
    when (code) {
        -901  -> "(${code})GDRVAPI($apiLocation)"
        -404  -> "(${code})GDRVNET($apiLocation)"
        -99   -> "(${code})GDRVUnknown($apiLocation)"
        else  -> "(${code})GDRVException($apiLocation)"
    }

/**
 * An empty body gives the "e" form. A status other than 401 echoes the body; for example, 500 with
 * body "x" gives "500:x/(-901)GDRVAPI(loc)".
 */
internal fun parseRefreshError(code: Int, body: String?, apiLocation: String): String =
    if (body.isNullOrEmpty()) {
        "${code}:e:${formatError(-901, apiLocation)}"
    } else {
        try {
            when (code) {
                401 -> {
                    val ro = Gson().fromJson(StringReader(body), JsonObject::class.java)
                    if (ro.has("error") && ro.get("error").asJsonObject.has("status") &&
                        ro.get("error").asJsonObject.get("status").asString == "UNAUTHENTICATED") {
                        DrawingResources.googleDrivePermissionDeniedMessage
                    } else "${code}:d:${formatError(-901, apiLocation)}"
                }
                else -> "${code}:${body ?: ""}/${formatError(-901, apiLocation)}"
            }
        } catch (e: Exception) {
            // Malformed JSON, or an "error" member that is not an object, lands here as the "d"
            // form.
            e.printStackTrace()
            "${code}:d:${formatError(-901, apiLocation)}"
        }
    }
