package app.network.token

import android.content.Context
import app.education2.EduClient
import app.network.result.Result
import app.network.result.ResultCallAdapterFactory
import app.text.ClientFactory
import com.google.gson.JsonObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Registers this device's push token for a sync account with the token service, so that pushes
 * about changed documents reach it. The service address comes from the system property
 * [URL_PROPERTY].
 */
class CloudStorage {
    // Built per call, so a change of the service address takes effect at once.
    private val api: TokenApi get() =
        Retrofit.Builder()
            .baseUrl(EduClient.baseUrl(URL_PROPERTY, DEFAULT_URL))
            .client(ClientFactory.createOkHttpClientWithTimeouts(ArrayList()))
            .addCallAdapterFactory(ResultCallAdapterFactory())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(TokenApi::class.java)

    suspend fun registerPushToken(context: Context, accountHash: String, token: String): Result<JsonObject> =
        api.postToken(JsonObject().apply {
            addProperty("account", accountHash)
            addProperty("token", token)
            addProperty("platform", "android")
        })

    suspend fun removePushToken(context: Context, accountHash: String): Result<JsonObject> =
        api.deleteToken(JsonObject().apply { addProperty("account", accountHash) })

    companion object {
        const val URL_PROPERTY = "sync.token.url"
        const val DEFAULT_URL = "http://localhost/"
    }
}
