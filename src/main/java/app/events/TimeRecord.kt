package app.events

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** One span of study time, start and end in epoch milliseconds, as saved and uploaded. */
data class TimeRecord(
    @SerializedName("start") @Expose val start: Long,
    @SerializedName("end") @Expose val end: Long
)
