package brivotec

import android.content.Context
import app.education2.EduClient

/** Study-time monitoring is permitted only for a school student signed in with a session. */
class StudyPermission {
    fun hasPermission(context: Context): Boolean =
        EduClient.isSchoolStudent() && EduClient.loadAuthInfo(context)?.sessionToken != null
}
