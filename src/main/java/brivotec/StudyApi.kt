/*
 * Declares the Retrofit endpoint that fetches study-time settings, sending caller-supplied query
 * pairs.
 */
package brivotec

import app.network.result.Result
import retrofit2.http.GET
import retrofit2.http.QueryMap

interface StudyApi {

    // 학습 시간 설정 데이터 조회
    @GET("fsc/u/studying")
    suspend fun fetchStudyData(
        @QueryMap queryMap: Map<String, String>
    ): Result<StudyTimeSettingData>
}
