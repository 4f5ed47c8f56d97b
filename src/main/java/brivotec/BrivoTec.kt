package brivotec

import android.annotation.SuppressLint
import android.content.Context
import app.drawing.model.StoragePaths
import app.education2.EduClient
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.TimeZone

class BrivoTec {
    @SerializedName("id")
    @Expose
    private var accountId: String = ""

    @SerializedName("lastestSendingTime")
    @Expose
    private var lastSendTime: Long = 0

    @SerializedName("lastestShownArcheiveGoalUITime")
    @Expose
    private var lastGoalShownTime: Long = 0

    @SerializedName("userData")
    @Expose
    private var userData = TimeCheckStore()

    fun setAccountId(userAccount: String) {
        if (accountId == userAccount)
            return

        accountId = userAccount.toCharArray().concatToString()
    }

    fun hasAccount() =
        accountId.isNotEmpty()

    /**
     * Pass ignoreIdCheck = true to write even for users who are not school students. Without an
     * account nothing is written. If the directory step throws, the write is skipped silently.
     */
    fun save(ignoreIdCheck: Boolean) {
        if (!ignoreIdCheck && !EduClient.isSchoolStudent())
            return
        if (!hasAccount())
            return
        val path = try {
            val dir = StoragePaths.accountPath(accountId)
            val dirFile = File(dir)
            if (!dirFile.exists())
                dirFile.mkdirs()
            String.format("%s/%s", dir, FILE_NAME)
        } catch (e: Exception) {
            null
        } ?: return

        GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().also { gson ->
            FileWriter(path).use { writer ->
                try {
                    gson.toJson(this, writer)
                    writer.flush()
                    writer.close()
                } catch (e: Exception) {
                }
            }
        }
    }

    fun recordGoalShown() {
        lastGoalShownTime = System.currentTimeMillis()
        save(true)
    }

    fun updateTimeChecks(bForegrounded: Boolean) {
        if (userData.checkAndUpdate(bForegrounded)) {
            save(false)
        }
    }

    fun addObserver(bForegroundEvent: Boolean, observer: ActivityCallbacks) {
        userData.addObserver(bForegroundEvent, observer)
        save(false)
    }

    /**
     * An observed screen came to the foreground: starts a time span in the records and saves.
     * [fromWorkspace] tells the writing screen apart; the records track the workspace span only
     * for school students either way.
     */
    fun onForeground(fromWorkspace: Boolean, observer: ActivityCallbacks) {
        addObserver(true, observer)
    }

    /** The foreground screen went to the background: the span ends, is recorded and saved. */
    fun onBackground(fromWorkspace: Boolean) {
        updateTimeChecks(true)
    }

    /** The observer stopped; the records hold no observer list, so only the state is saved. */
    fun removeObserver(observer: ActivityCallbacks) {
        save(false)
    }

    /** The goal popup is being shown: stamps today so it is not shown again until tomorrow. */
    fun refresh() = recordGoalShown()

    /** The account's monitoring is on once the data is bound to an account. */
    fun isOpen() = hasAccount()

    /** The goal popup was already shown today (see [isNewDay]), so no other is shown. */
    fun isClosed() = isNewDay()

    /** Monitoring was switched on or off: the data is written out. */
    fun onStatusChanged(context: Context) {
        save(true)
    }

    fun checkAndSend(context: Context) {
        val now = System.currentTimeMillis()
        // The first call only stamps the time and sends nothing, so the two-hour window starts
        // now.
        if (lastSendTime == 0L) {
            lastSendTime = now
            save(false)
            return
        }

        // 목표를 아직 달성하지 못한 경우에만 목표 시간(ms)을 구한다.
        val goal = if (StudyMonitoringManager.cachedData?.isGoalAchieved() == false) {
            StudyMonitoringManager.cachedData?.goalDailyCurrentTimeLength?.let {
                // The goal arrives in seconds, e.g. 600 becomes 600000 ms, to match the record
                // timestamps.
                val msec = it * 1000.0
                msec.toLong()
            }
        } else null
        val term = now - lastSendTime

        // 목표 시간 달성 여부에 관계 없이 마지막 데이터 업로드로부터 일정 시간(2시간) 후 전송
        if (term > 7200000L) {
            sendFiles(context, userData.getUploadFiles(accountId))
        } else {
            if (goal != null)
            {
                // Workspace record durations summed in ms. Sending is triggered only once the sum
                // strictly exceeds the goal.
                var timeSum = 0L
                userData.workspaceTimeCheck.timeRecords.forEach { record ->
                    val duration = record.end - record.start
                    timeSum += duration
                }
                if (timeSum > goal)
                {
                    sendFiles(context, userData.getUploadFiles(accountId))
                }
            }
        }
    }

    @SuppressLint("ImplicitSamInstance")
    fun sendFiles(context: Context, fileList: List<String>) {
        val dataUploader = StudyMonitoringManager.dataUploader
        // This is also false while an earlier upload is still running, so no send overlaps
        // another.
        if (!dataUploader.isNetworkAvailable(context))
            return

        if (fileList.isNotEmpty()) {
            dataUploader.uploadFiles(
                context,
                accountId,
                fileList,
                true,
                onSended = {
                    StudyMonitoringManager.showGoalIfNeeded(context)
                },
                onFailed = {}
            )
            // uploadFiles returns before its request finishes, so this marks when the send
            // started, not when it succeeded.
            lastSendTime = System.currentTimeMillis()
        }
        save(false)
    }

    fun isNewDay(): Boolean {
        if (!hasAccount())
            // Without an account this always returns true.
            return true

        // 기준 시간
        val now = System.currentTimeMillis()
        val previous = lastGoalShownTime

        // 한국 시간대 적용
        val dateFormat = SimpleDateFormat("yyyy-MM-dd").also {
            it.timeZone = TimeZone.getTimeZone("Asia/Seoul")
        }

        val nowDateString = dateFormat.format(now)
        val previousDateString = dateFormat.format(previous)

        return nowDateString.equals(previousDateString)
    }

    companion object {
        private const val FILE_NAME = "monitordata.nosync"
    }
}
