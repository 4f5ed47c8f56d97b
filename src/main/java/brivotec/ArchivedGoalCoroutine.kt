/*
 * Shows the archived goal popup for a streak count, wrapped in a UserProfile with the given
 * nickname, but only while MainActivity heads the app's first task.
 */
package brivotec

import android.app.ActivityManager
import android.content.Context
import com.belvirix.flexcilnote.MainActivity
import app.edu.UserProfile

// Shows the archived goal popup only while MainActivity is the top activity.
internal fun showArchivedGoal(context: Context, nickname: String, streakCount: Int, activity: MainActivity) {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    // A missing service, an empty task list or a task with no top activity gives null here, so the
    // popup is not shown.
    val topActivity = activityManager?.appTasks?.takeIf { it.isNotEmpty() }?.get(0)?.taskInfo?.topActivity
    val needShow = topActivity?.shortClassName?.split(".")?.last() == "MainActivity"
    if (needShow) {
        val dialogData = UserProfile().apply {
            this.setNickname(nickname)
            this.setContinuousDays(streakCount)
        }
        activity.showArchivedGoalPopup(dialogData)
    }
}
