/*
 * Collects time intervals for one tag and exports them as JSON files, one for each date bucket,
 * into the account's sslog folder. updateVisibility opens an interval and recordElapsedTime closes
 * it into timeRecords. Before writing, exportRecords closes and reopens any open interval, so the
 * exported time reaches the moment of export.
 */
package brivotec

import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import app.drawing.model.StoragePaths
import app.events.EventSchedule
import app.events.TimeRecord
import java.io.File
import java.io.FileWriter
import java.util.ArrayList

class StudyRecordWriter(tagName: String) : TimeRecordBucket(tagName) {
    @Expose(serialize = false, deserialize = false)
    var startTimeMillis: Long? = null
        private set

    @Expose(serialize = false, deserialize = false)
    var isBackground: Boolean = false

    @Expose(serialize = false, deserialize = false)
    var isForeground: Boolean = false

    fun recordElapsedTime() {
        val startTime = startTimeMillis ?: return
        val endTime = System.currentTimeMillis()
        // If the clock moved back, the interval is not recorded but startTimeMillis stays set, so
        // the interval keeps running.
        if (endTime <= startTime) return

        timeRecords.add(TimeRecord(startTime, endTime))
        val elapsed = (endTime - startTime) / 1000
        "$tagName add Record sec: $elapsed / count : ${timeRecords.size}"

        startTimeMillis = null
    }

    fun exportRecords(eduAccountId: String, inFixStr: String): ArrayList<String> {
        // Closing and reopening the interval at the current time splits it, so tracking continues
        // after the export.
        if (startTimeMillis != null) {
            recordElapsedTime()
            startTimeMillis = System.currentTimeMillis()
        }

        val result = arrayListOf<String>()
        val unwritten = arrayListOf<TimeRecord>()
        for ((date, records) in getRecordsByDate()) {
            if (records.isEmpty()) continue

            // The bucket key's time becomes seconds of the day: 13:05:09 gives 47109, so the file
            // name ends in _<infix>_47109.json after the zero-padded date.
            val durationSec = date.hour * 3600 + date.minute * 60 + date.second
            val filenameSslog = "%d%02d%02d_%s_%d.%s".format(
                date.year, date.month, date.day, inFixStr, durationSec, "json"
            )
            val sslogDir = StoragePaths.getSslogPath(eduAccountId)
            val targetDir = File(sslogDir)
            if (!targetDir.exists()) {
                targetDir.mkdirs()
            }
            val pathSslog = "$sslogDir/$filenameSslog"

            val logData = EventSchedule().apply {
                setRecords(records)
            }
            // Only fields that carry @Expose are written.
            val gson = GsonBuilder().apply { excludeFieldsWithoutExposeAnnotation() }.create()
            // A failed write removes the partial file, is not returned, and keeps the records in
            // memory.
            try {
                FileWriter(pathSslog).use { writer ->
                    gson.toJson(logData, writer)
                    writer.flush()
                }
                result.add(pathSslog)
            } catch (_: Exception) {
                unwritten.addAll(records)
                File(pathSslog).delete()
            }
        }

        // Only the records of files that failed are kept, so none is lost or written twice.
        timeRecords.retainAll(unwritten)

        return result
    }

    fun updateVisibility(isForeground: Boolean) {
        if (isForeground) {
            this.isForeground = true
        } else {
            isBackground = true
        }
        // An interval that is already running is kept across visibility changes. A start in the
        // future, left by a clock moved back, is reset to now. The two flags are only ever set to
        // true here.
        if (startTimeMillis == null || startTimeMillis!! > System.currentTimeMillis()) {
            startTimeMillis = System.currentTimeMillis()
        }
    }
}
