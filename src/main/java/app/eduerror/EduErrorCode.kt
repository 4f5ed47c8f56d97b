package app.eduerror

/**
 * Error codes of the education account calls, next to [app.apiresult.ApiResultCode].
 */
enum class EduErrorCode(val value: Int) {
    API_CAUSE_ERROR(-1001),
}
