/*
 * Returns the accountName stored in the flexciledu_pref preferences, defaulting to the session
 * token's part before its first @ (the whole token if it has none); with no auth info or on any
 * exception it gives an empty string. Token abc@host with nothing stored gives abc.
 */
package app.network

import android.content.Context
import android.content.SharedPreferences
import app.education2.EduClient

object AccountNameResolver {
    fun getAccountName(context: Context): String {
        return try {
            val info = EduClient.loadAuthInfo(context)
            val token = info?.let { it.sessionToken?.split("@")?.let { parts -> parts.getOrNull(0) as String? } }
            val defaultName = token ?: ""
            val prefs: SharedPreferences? = context.getSharedPreferences("flexciledu_pref", Context.MODE_PRIVATE)
            val storedName = prefs?.getString("accountName", defaultName)
            storedName ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }
}
