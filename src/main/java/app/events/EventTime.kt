package app.events

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** One study session of an sslog file, in seconds since the epoch. */
data class EventTime(
    @SerializedName("start") @Expose val start: Double,
    @SerializedName("end") @Expose val end: Double
)
