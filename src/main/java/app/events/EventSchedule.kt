package app.events

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName


class EventSchedule {
    @Expose
    @SerializedName("events")
    private val mList = ArrayList<EventTime>()

    fun loadEvents(evList: List<TimeRecord>) {
        // Clearing first makes each call replace the schedule rather than append to it; an empty
        // input leaves it empty.
        mList.clear()
        for (ev in evList) {
            // Event times are stored in seconds
            val sDate = ev.start / 1000.0
            val eDate = ev.end / 1000.0
            mList.add(EventTime(sDate, eDate))
        }
    }

    /** The study-time records of one day, as the sslog file stores them. */
    fun setRecords(records: List<TimeRecord>) = loadEvents(records)
}
