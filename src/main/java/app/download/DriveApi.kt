package app.download

import gdrive.auth.RefreshTokenResponse as GoogleDriveToken
import app.drive.GoogleDriveFilesResponse
import app.network.result.Result
import app.drive.GoogleDriveFile
import com.google.gson.JsonObject
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.QueryMap
import retrofit2.http.Streaming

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

    /** Creates a file without content (the sync folder) from its metadata. */
    @POST("drive/v3/files?fields=id,name,mimeType,modifiedTime,appProperties")
    suspend fun createFile(@Body metadata: JsonObject): Result<GoogleDriveFile>

    /** Creates a file from a multipart/related body: its JSON metadata, then its content. */
    @POST("upload/drive/v3/files?uploadType=multipart&fields=id,name,mimeType,modifiedTime,appProperties")
    suspend fun uploadFile(@Body multipart: RequestBody): Result<GoogleDriveFile>

    /** Replaces the content of file [id]. */
    @PATCH("upload/drive/v3/files/{id}?uploadType=media&fields=id,name,mimeType,modifiedTime,appProperties")
    suspend fun updateFile(@Path("id") id: String, @Body content: RequestBody): Result<GoogleDriveFile>

    /** The content of file [id]. */
    @Streaming
    @GET("drive/v3/files/{id}?alt=media")
    suspend fun downloadFile(@Path("id") id: String): Result<ResponseBody>
}
