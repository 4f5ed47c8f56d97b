/*
 * Gson model of the user info reply, with login, email, display name, avatar, recent lessons and
 * class progress counts. All properties are private, so only Gson and the generated equals,
 * hashCode and toString touch them.
 */
package app.dmc

import com.google.gson.annotations.SerializedName


data class UserInfoResponse(
  @SerializedName("user_login")
  private val userLogin: String,
  @SerializedName("user_email")
  private val userEmail: String,
  @SerializedName("display_name")
  private val displayName: String,
  @SerializedName("user_avatar")
  private val userAvartar: String,
  @SerializedName("recent_list")
  private val recentList: RecentList,
  @SerializedName("class_progress")
  private val progress: ClassProgress,
) {
  /**
   * items has no SerializedName, so Gson uses the property name as its key.
   */
  data class RecentList(val items: List<RecentItem>) {
    data class RecentItem(
      @SerializedName("course_id")
      private var courseId: String,
      @SerializedName("title")
      private var title: String,
      @SerializedName("lesson_id")
      private var lessonId: Int,
    )
  }

  data class ClassProgress(
    @SerializedName("steps")
    private var steps: Int,
    @SerializedName("completed")
    private var completed: Int,
    @SerializedName("progress")
    private var progress: Int,
  )
}
