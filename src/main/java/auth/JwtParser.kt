/*
 * Decodes the payload segment of a dot-separated token into a CognitoPayload. checkFormat rejects
 * anything that does not split into exactly three parts. The middle segment is URL-safe Base64
 * decoded and parsed as JSON, and Gson maps that JSON onto the claim fields.
 */
package auth

import com.google.gson.Gson
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.security.InvalidParameterException
import java.util.Base64

object JwtParser {
    @JvmStatic
    fun decode(token: String): CognitoPayload? {
        val json = try {
            checkFormat(token)
            val decoder = Base64.getUrlDecoder()
            val payload = token.split('.').dropLastWhile { it.isEmpty() }[1]
            // Uses the URL-safe Base64 decoder, as token segments are encoded in that alphabet; a
            // malformed payload fails here and surfaces as the generic parsing error.
            val data = String(decoder.decode(payload), charset("UTF-8"))
            JSONObject(data)
        } catch (e: UnsupportedEncodingException) {
            throw InvalidParameterException(e.message)
        } catch (e: Exception) {
            // Any failure here, including the format check's own exception, is rethrown with this
            // generic message.
            throw InvalidParameterException("error in parsing JSON")
        }
        // Mapping failures are printed and return null, unlike the earlier steps, which throw.
        return try {
            Gson().fromJson(json.toString(), CognitoPayload::class.java)
        } catch (t: Throwable) {
            t.printStackTrace()
            null
        }
    }

    @JvmStatic
    fun checkFormat(jwt: String) {
        // Trailing empty segments are dropped first, so "a.b." counts as two parts and is
        // rejected, while "a.b.c" passes.
        val parts: List<String> = jwt.split('.').dropLastWhile { it.isEmpty() }
        if (parts.size != 3) {
            throw InvalidParameterException("not a JSON Web Token")
        }
    }
}
