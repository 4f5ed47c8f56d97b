package app.dmc

import gk.c_2

internal data class DMCUserInfoResponse(
  @c_2("user_login")
  private val userLogin: String,
  @c_2("user_email")
  private val userEmail: String,
  @c_2("display_name")
  private val displayName: String,
  @c_2("user_avatar")
  private val userAvartar: String,
  @c_2("recent_list")
  private val recentList: RecentList,
  @c_2("class_progress")
  private val progress: ClassProgress,
) {
  data class RecentList(val items: List<Item>) {
    data class Item(
      @c_2("course_id")
      private var courseId: String,
      @c_2("title")
      private var title: String,
      @c_2("lesson_id")
      private var lessonId: Int,
    )
  }

  data class ClassProgress(
    @c_2("steps")
    private var steps: Int,
    @c_2("completed")
    private var completed: Int,
    @c_2("progress")
    private var progress: Int,
  )
}
