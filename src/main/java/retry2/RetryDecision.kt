/*
 * Closed set of three retry outcomes; only RetryError carries a reason.
 */
package retry2

sealed class RetryDecision {
    data class RetryError(val reason: RetryReason) : RetryDecision()
    object RetryAbort : RetryDecision()
    object RetryIgnore : RetryDecision()
}
