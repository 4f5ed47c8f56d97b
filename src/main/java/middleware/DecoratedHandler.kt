package middleware

import sdk.io.Handler

/**
 * Handler that wraps another handler with middleware
 */
data class DecoratedHandler<Request, Response> (
    val handler: Handler<Request, Response>,
    val with: Middleware<Request, Response>
) : Handler<Request, Response> {

    /**
     * Passes the wrapped handler as next, so the middleware decides whether it runs.
     */
    override suspend fun handle(request: Request): Response =
        with.handle(request, handler)
}
