/*
 * Ignores any message passed to it; it serves as the sign-out error handler before a sign-in
 * retry.
 */
package auth

object NoOpStringHandler : Function1<String, Unit> {
    override fun invoke(message: String) {}
}
