/*
 * Declares one POST call to the authorize endpoint, sending a JSON body and returning a
 * Result-wrapped token response.
 */
package app.network3

import app.network.result.Result
import app.premium2.PremiumTokenResponse
import com.google.gson.JsonObject
import retrofit2.http.Body
import retrofit2.http.POST

interface AuthApi {
    @POST("authorize")
    suspend fun authorize(
        @Body payload: JsonObject
    ): Result<PremiumTokenResponse>
}
