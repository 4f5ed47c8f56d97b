package app.download

import gdrive.auth.RefreshTokenResponse as GoogleDriveToken
import app.drive.GoogleDriveFilesResponse
import app.network.result.Result
import com.google.gson.JsonObject
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap

/**
 * Retrofit endpoints for listing Drive files and requesting an OAuth token; both return the app's
 * Result wrapper instead of throwing.
 */
interface DriveApi {
    @GET("drive/v3/files")
    suspend fun listFiles(
        @QueryMap query: Map<String, String>,
    ): Result<GoogleDriveFilesResponse>

    /**
     * The token request body is passed through as given; the result carries the Drive token.
     */
    @POST("oauth2/v4/token")
    suspend fun requestToken(
        @Body body: JsonObject,
    ): Result<GoogleDriveToken>
}
