/*
 * Formats second counts as clock-style text and holds two date formatters that use the device's
 * default locale.
 */
package app.restore

import java.text.SimpleDateFormat
import java.util.Locale

object TimeFormatter {
        /**
         * convert seconds to [hh:mm:ss] or [mm:ss]
         */
        fun formatDuration(seconds: Long): String {
                // For 3725 seconds: hours 1, minutes (3725−3600)/60 = 2.08 truncated to 2, seconds
                // 5, giving "01:02:05"; for 125 seconds the hours are zero, so the result is
                // "02:05".
                val hours = (seconds / 3600.0f).toInt()
                val minutes = ((seconds - hours * 3600) / 60.0f).toInt()
                val remainingSeconds = seconds - hours * 3600 - minutes * 60
                val timerText: String = if (hours <= 0) {
                        String.format("%02d:%02d", minutes, remainingSeconds)
                } else {
                        String.format("%02d:%02d:%02d", hours, minutes, remainingSeconds)
                }
                return timerText
        }

        private val circleBackUpDateFormatter: SimpleDateFormat = SimpleDateFormat(
                "dd.MM.yyyy HH.mm.ss", Locale.getDefault()
        )

        private val dateAndTimeFormatterWithMeridiem: SimpleDateFormat = SimpleDateFormat(
                "MM-dd-yyyy hh.mm.ssaa", Locale.getDefault()
        )
}
