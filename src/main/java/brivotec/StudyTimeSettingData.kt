/*
 * Holds study settings deserialized by Gson: the daily goal in seconds and the duration studied,
 * which isGoalAchieved compares. A goal length under ten minutes, or a missing one, reads as ten
 * minutes through StudyTimeValue.timeLength.
 */
package brivotec

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class StudyTimeSettingData {
    @SerializedName("goalDaily")
    @Expose
    var goalDaily: StudyTimeSettingItem? = null

    val goalDailyCurrentTimeLength: Int?
        get() = goalDaily?.current?.timeLength

    @SerializedName("latestTimeStamp")
    @Expose
    private var latestTimeStamp: Double? = null

    @SerializedName("duration")
    @Expose
    var duration: Double? = null

    /** Whether today's daily goal is already stored; a new goal then applies from tomorrow. */
    val isTodayTargetSet: Boolean
        get() = goalDaily?.current != null

    /**
     * Example: with a goal of 1800 s, a duration of 1800.9 truncates to 1800, which is not
     * greater, so the result is false; a duration of 1801 gives true. A missing goalDaily, current
     * or duration gives false.
     */
    fun isGoalAchieved(): Boolean {
        return goalDailyCurrentTimeLength?.let { goalInSeconds ->
            duration?.toInt()?.let { durationInSeconds ->
                durationInSeconds > goalInSeconds
            }
        } ?: false
    }

    class StudyTimeSettingItem {
        @SerializedName("current")
        @Expose
        var current: StudyTimeValue? = null

        @SerializedName("continuousDays")
        @Expose
        var continuousDays: Int? = null


        class StudyTimeValue {
            // 10분 미만은 10분으로 설정. 아래 timeLength 이용
            @SerializedName("timeLength")
            @Expose
            private var rawTimeLength: Int? = null

            val timeLength: Int?
                get() = rawTimeLength?.let { value ->
                    if (value < 10 * 60)
                        10 * 60
                    else
                        value
                } ?: (10 * 60)
        }
    }
}
