/*
 * Adapts a suspend function into Middleware; fn receives the request and next handler and decides
 * whether to call next.
 */
package middleware

import sdk.io.Handler

// Middleware backed by a suspend function
data class MiddlewareLambda<Request, Response >(
    val fn: suspend (Request, Handler<Request, Response >) -> Response
    ) : Middleware<Request, Response> {

    override suspend fun <H: Handler<Request, Response>> handle(request: Request, next: H): Response =
        fn(request, next)
    }
