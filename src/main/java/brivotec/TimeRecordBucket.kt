package brivotec

import app.events.TimeRecord
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

open class TimeRecordBucket(_tagName: String) {
    @SerializedName("timeRecords")
    @Expose
    val timeRecords = mutableListOf<TimeRecord>()

    /**
     * Not part of the JSON. Set only by the constructor.
     */
    @Expose(serialize = false, deserialize = false)
    val tagName: String = _tagName

    /**
     * Groups records by the calendar day of their start time. If EmailLoginCoroutine.toDate returns null
     * for the earliest or latest bound, the result is empty.
     */
    /** [groupByDay] under the name the sslog writer reads it by. */
    fun getRecordsByDate(): ArrayList<Pair<EmailLoginCoroutine, MutableList<TimeRecord>>> = groupByDay()

    fun groupByDay(): ArrayList<Pair<EmailLoginCoroutine, MutableList<TimeRecord>>> {
        val result = arrayListOf<Pair<EmailLoginCoroutine, MutableList<TimeRecord>>>()

        // 0 means "not yet set" for both bounds.
        var earliest = 0L
        var latest = 0L

        // 기록 중 가장 이른 시작 시간과 가장 늦은 종료 시간 획득
        timeRecords.forEach { record ->
            if (earliest == 0L || earliest > record.start) {
                earliest = record.start
            }
            if (latest == 0L || latest < record.end) {
                latest = record.end
            }
        }

        val earliestDate = EmailLoginCoroutine.toDate(earliest) ?: return result
        val latestDate = EmailLoginCoroutine.toDate(latest) ?: return result

        // 모두 같은 날짜면 전체 기록을 한 묶음으로 반환
        if (earliestDate.year == latestDate.year && earliestDate.month == latestDate.month && earliestDate.day == latestDate.day) {
            // When everything falls on one day, this is a single pair keyed by the latest date. It
            // holds timeRecords itself, not a copy.
            result.add(Pair(latestDate, timeRecords))
            return result
        }


        // 날짜가 여러 개일 경우, 각 날짜 별로 실제 기록을 분류한다.
        timeRecords.forEach { record ->
            val date = EmailLoginCoroutine.toDate(record.start) ?: return@forEach
            // Days match on year, month and day. Groups follow the order in which each day first
            // appears. Records whose start converts to null are dropped.
            val existing = result.firstOrNull {
                date.year == it.first.year &&
                        date.month == it.first.month &&
                        date.day == it.first.day
            }

            if (existing == null)
                result.add(Pair(date, mutableListOf(record)))

            existing?.second?.add(record)
        }

        return result
    }
}
