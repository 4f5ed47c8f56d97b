package app.apiresult

/**
 * Result codes the education client reports beside its messages; the sign-in steps use the codes
 * that follow (-1002 to -1004).
 */
enum class ApiResultCode(val value: Int) {
    API_RESULT_FAILED(-1000),
}
