package app.eduapi

import app.braroLia.EduDDayPostRequest
import app.edu.EduSetTargetStudyingTimeRequest
import app.edu.EduSetTargetStudyingTimeResponse
import app.network.result.Result
import app.premium2.PremiumCategoryTemplate
import response.BelvirixSconnExistEmailResponse
import response.BelvirixSconnUserAccountResponse
import response.BelvirixSupportedDomain
import response.EduDDayGetResponse
import response.EduDigitalContentsResponse
import response.EduElveTiaCategoryResponse
import response.ElveTiaListResponse
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * REST calls of the education backend and of the licence server (account and school domain).
 * Every call comes back as a [Result], so callers branch on it instead of catching.
 */
interface EduApiService {
    @GET("user/exist")
    suspend fun isExistEmail(@Query("email") email: String): Result<BelvirixSconnExistEmailResponse>

    @GET("user/account")
    suspend fun getUserAccount(): Result<BelvirixSconnUserAccountResponse>

    /** The body is read as plain text (scalars converter); any body means the account is gone. */
    @DELETE("user/account")
    suspend fun deleteUserAccount(): Result<String>

    /** The licensed school entry for an email domain; a refusal comes back as an API error. */
    @GET("domain")
    suspend fun getSupportedDomain(@Query("domain") domain: String): Result<BelvirixSupportedDomain>

    @GET("dday")
    suspend fun getDDayInfo(): Result<EduDDayGetResponse>

    @POST("dday")
    suspend fun setDDayInfo(@Body request: EduDDayPostRequest): Result<EduDDayGetResponse>

    @POST("studying/target")
    suspend fun postTargetStudyingTime(
        @Body request: EduSetTargetStudyingTimeRequest
    ): Result<EduSetTargetStudyingTimeResponse>

    @PUT("studying/target")
    suspend fun putTargetStudyingTime(
        @Body request: EduSetTargetStudyingTimeRequest
    ): Result<EduSetTargetStudyingTimeResponse>

    @GET("digitalcontents/categories")
    suspend fun getElveTiaCategory(): Result<EduElveTiaCategoryResponse>

    @GET("digitalcontents")
    suspend fun getElveTiaList(): Result<ElveTiaListResponse>

    @GET("digitalcontents/{groupId}")
    suspend fun getElveTiaItemInfo(@Path("groupId") groupId: String): Result<EduDigitalContentsResponse>

    @GET("templates/categories")
    suspend fun getCategoryTemplate(): Result<PremiumCategoryTemplate>
}
