/*
 * Retrofit interface whose suspend methods each POST the given map as form-encoded fields to a
 * path resolved against the service's base URL. Each returns the parsed body wrapped in Result.
 */
package app.text

import app.dmc.AuthorizeResponse
import app.dmc.DmcUpdateDownloadCountResponse
import app.dmc.MyCourseListResponse
import app.network.result.Result
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface StudyService {

    /**
     * Whether a response parses depends on the service's converter; for example, courseListService
     * registers a deserializer only for MyCourseListResponse.
     */
    @FormUrlEncoded
    @POST("oauth/token/")
    suspend fun requestToken(@FieldMap params: Map<String, String>): Result<AuthorizeResponse>

    @FormUrlEncoded
    @POST("wp-json/study/course/me/")
    suspend fun getMyCourses(@FieldMap params: Map<String, String>): Result<MyCourseListResponse>

    @FormUrlEncoded
    @POST("wp-json/study/me/download")
    suspend fun getDownloadInfo(@FieldMap params: Map<String, String>): Result<DmcUpdateDownloadCountResponse>

}
