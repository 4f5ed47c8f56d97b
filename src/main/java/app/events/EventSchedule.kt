package app.events

import gk.a_2
import gk.c_2

class EventSchedule {
    @a_2
    @c_2("events")
    private val mList = ArrayList<EventTime>()

    fun loadEvents(evList: List<ScheduleEvent>) {
        // Clearing first makes each call replace the schedule rather than append to it; an empty
        // input leaves it empty.
        mList.clear()
        for (ev in evList) {
            // Event times are stored in seconds
            val sDate = ev.startTime / 1000.0
            val eDate = ev.endTime / 1000.0
            val e = EventTime(sDate, eDate)
            mList.add(e)
        }
    }
}
