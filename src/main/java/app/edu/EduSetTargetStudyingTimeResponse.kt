/*
 * Data holder for one optional result string, null by default.
 */
package app.edu

data class EduSetTargetStudyingTimeResponse(
    val result: String? = null
)
