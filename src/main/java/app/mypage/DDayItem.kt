package app.mypage

/**
 * A digital content picked from My Page: the digital-contents screen opens on the deepest
 * category named here (minor, else middle, else major) and scrolls to [contentId] when set.
 */
data class DDayItem(
    val majorCategoryName: String?,
    val middleCategoryName: String? = null,
    val minorCategoryName: String? = null,
    val contentId: String? = null
)
