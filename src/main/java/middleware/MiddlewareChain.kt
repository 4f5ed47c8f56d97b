package middleware

import sdk.io.Handler

/**
 * Over an empty middleware list, foldRight returns the handler itself, unwrapped.
 */
object MiddlewareChain {
    // The first middleware ends up outermost, so it runs first
    fun <Request, Response> compose(
        handler: Handler<Request, Response>,
        vararg middleware: Middleware<Request, Response>
    ): Handler<Request, Response> = middleware.foldRight(handler) { m, h -> DecoratedHandler(h, m) }
}
