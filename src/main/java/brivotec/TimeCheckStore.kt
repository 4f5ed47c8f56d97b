/*
 * Keeps two serialized record writers, one tagged "app" for every user and one tagged "edu" for
 * the workspace, and decides when each records elapsed time. addObserver passes a starting event
 * to updateVisibility. checkAndUpdate clears the matching isForeground or isBackground flag, and
 * once both flags are clear, it has that writer record elapsed time and returns true so the owner
 * saves. getUploadFiles ensures the account log folder exists and gathers the paths that both
 * writers export.
 */
package brivotec

import app.drawing.model.StoragePaths
import app.education2.EduClient
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.File

class TimeCheckStore {
    @SerializedName("appTimeChk")
    @Expose
    private val appTimeCheck = StudyRecordWriter("app")

    @SerializedName("WSTimeChk")
    @Expose
    val workspaceTimeCheck = StudyRecordWriter("edu")

    /**
     * Example: a foreground event clears appTimeCheck.isForeground, and if isBackground was
     * already false, time is recorded and ret1 is true. The workspace writer is handled for school
     * students, or otherwise only when its flag for this event is set.
     */
    fun checkAndUpdate(bForegroundEvent: Boolean): Boolean {
        var ret1 = false
        var ret2 = false

        // AppTimeChk 는 모든 사용자에 대해 존재하는 데이터
        when (bForegroundEvent) {
            true -> appTimeCheck.isForeground = false
            false -> appTimeCheck.isBackground = false
        }

        if (!appTimeCheck.run { isBackground || isForeground }) {
            appTimeCheck.recordElapsedTime()
            ret1 = true
        }

        // WSTimeChk 는 School_Student 이거나, 해당 이벤트 플래그가 켜져 있을 때만 갱신한다.
        if (EduClient.isSchoolStudent() ||
            workspaceTimeCheck.run { if (bForegroundEvent) isForeground else isBackground }
        ) {
            when (bForegroundEvent) {
                true -> workspaceTimeCheck.isForeground = false
                false -> workspaceTimeCheck.isBackground = false
            }

            if (!workspaceTimeCheck.run { isBackground || isForeground }) {
                workspaceTimeCheck.recordElapsedTime()
                ret2 = true
            }
        }

        return ret1 || ret2
    }

    fun getUploadFiles(sconnAccountId: String): List<String> {
        val tempFileList = mutableListOf<String>()
        val dirPath = StoragePaths.accountLogPath(sconnAccountId)
        File(dirPath).let { dir ->
            if (!dir.exists())
                dir.mkdirs()
        }

        appTimeCheck.exportRecords(sconnAccountId, "app").also {
            tempFileList.addAll(it)
        }
        workspaceTimeCheck.exportRecords(sconnAccountId, "workspace").also {
            tempFileList.addAll(it)
        }

        return tempFileList.toList()
    }

    fun addObserver(bForegroundEvent: Boolean, observer: ActivityCallbacks) {
        appTimeCheck.updateVisibility(bForegroundEvent)

        // WSTimeChk 는 School_Student 만 존재한다.
        if (EduClient.isSchoolStudent()) {
            if (bForegroundEvent)
                workspaceTimeCheck.updateVisibility(true)
        }
    }
}
