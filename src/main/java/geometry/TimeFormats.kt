/*
 * Holds shared date formatters in the default locale and time zone, and turns second-based
 * timestamps into text by scaling seconds to milliseconds.
 */
package geometry

import android.annotation.SuppressLint
import java.text.SimpleDateFormat

object TimeFormats {

    @SuppressLint("SimpleDateFormat")
    val dateFormat = SimpleDateFormat("yyyy.MM.dd")

    @SuppressLint("SimpleDateFormat")
    val dateTimeFormat24h = SimpleDateFormat("yyyy.MM.dd  HH:mm")

    @SuppressLint("SimpleDateFormat")
    val dateTimeFormat12h = SimpleDateFormat("yyyy.MM.dd  hh:mm")

    // 毫秒转秒
    val currentTimeSeconds: Double get() = System.currentTimeMillis() / 1000.0
    fun currentTimeSeconds(): Double = currentTimeSeconds

    @Suppress("unused")
    fun formatDate(seconds: Double): String = dateFormat.format(seconds * 1000.0)

    fun formatDateTime24h(seconds: Double): String = dateTimeFormat24h
        .format(seconds * 1000.0)
}
