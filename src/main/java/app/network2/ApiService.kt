/*
 * Declares one suspend GET whose URL is passed per call and resolved against the base URL.
 */
package app.network2

import app.network.response.ApiResponse
import app.network.result.Result
import retrofit2.http.GET
import retrofit2.http.Url

interface ApiService {
    @GET
    suspend fun request(@Url url: String): Result<ApiResponse>
}
