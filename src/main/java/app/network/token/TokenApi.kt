package app.network.token

import app.network.result.Result
import com.google.gson.k_2
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.POST

interface TokenApi {
    /**
     * Both calls send and receive the same JSON element type, so callers build and read the
     * payload themselves.
     */
    @POST("token")
    suspend fun postToken(@Body body: k_2): Result<k_2>

    @DELETE("token")
    suspend fun deleteToken(@Body body: k_2): Result<k_2>
}
