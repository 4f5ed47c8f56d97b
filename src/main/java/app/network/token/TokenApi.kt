package app.network.token

import app.network.result.Result
import com.google.gson.JsonObject
import retrofit2.http.Body
import retrofit2.http.HTTP
import retrofit2.http.POST

interface TokenApi {
    /**
     * Both calls send and receive the same JSON element type, so callers build and read the
     * payload themselves.
     */
    @POST("token")
    suspend fun postToken(@Body body: JsonObject): Result<JsonObject>

    // Retrofit's @DELETE takes no body; the account goes in one, so the method is named as HTTP.
    @HTTP(method = "DELETE", path = "token", hasBody = true)
    suspend fun deleteToken(@Body body: JsonObject): Result<JsonObject>
}
