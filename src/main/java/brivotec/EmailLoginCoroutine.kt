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
            val c = Calendar.getInstance().apply { timeInMillis = millis }
            return EmailLoginCoroutine(
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)
            )
        }
    }
}
