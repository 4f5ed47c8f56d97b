package brivotec

import java.util.Calendar

/**
 * A local calendar date and time of day, to the second; month is 1-based. Study-time records are
 * grouped by its day and the sslog file names carry it.
 */
data class EmailLoginCoroutine(
    val year: Int,
    val month: Int,
    val day: Int,
    val hour: Int,
    val minute: Int,
    val second: Int
) {
    companion object {
        /** The local date and time of [millis]; null for 0 or less, which records use for unset. */
        fun toDate(millis: Long): EmailLoginCoroutine? {
            if (millis <= 0L) return null
            val cal = Calendar.getInstance().apply { timeInMillis = millis }
            return EmailLoginCoroutine(
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)
            )
        }
    }
}
