/*
 * Fills a D-day panel from a response, or from a year-end default when the response is null. In
 * both cases it then passes the resulting epoch-millisecond target to updateDDay.
 */
package app.mypage

import android.view.View
import response.EduDDayGetResponse
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Calendar

class DDayBinder(
    private val host: DDayPanel
) : (EduDDayGetResponse?) -> Unit {
    override fun invoke(dDayData: EduDDayGetResponse?) {
        host.progressView?.visibility = View.VISIBLE
        val timestamp: Long = if (dDayData != null) {
            // Only non-null data is cached in the class-level lastData field.
            DDayPanel.lastData = dDayData
            host.titleView?.text = dDayData.name ?: ""
            host.descView?.text = dDayData.message ?: ""
            // A true showMessage is stored as hideDescription and hides the description.
            host.hideDescription = dDayData.showMessage
            host.descView?.visibility = if (host.hideDescription) View.GONE else View.VISIBLE
            dDayData.timeStamp
        } else {
            host.titleView?.text = "올해의 마지막 날"
            host.descView?.text = "에듀가 너를 응원할게!"
            val year = Calendar.getInstance().get(Calendar.YEAR)
            val month = 12
            val day = 31
            val calculatedTimestamp: Long? = if (year != null && month != null && day != null) {
                try {
                    // The target is local midnight at the start of day 31 of month 12 of the
                    // current year, in the system default zone. If building it throws, the
                    // timestamp falls back to 0.
                    LocalDateTime.of(year, month, day, 0, 0).atZone(ZoneId.systemDefault())
                        .toInstant().toEpochMilli()
                } catch (e: Exception) {
                    e.printStackTrace(); null
                }
            } else null
            calculatedTimestamp ?: 0L
        }
        this.host.updateDDay(timestamp)
    }
}
