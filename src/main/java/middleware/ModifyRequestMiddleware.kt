/*
 * Middleware that rewrites the request with transform before passing it on, returning next's
 * response unchanged.
 */
package middleware

import sdk.io.Handler

class ModifyRequestMiddleware<Request, Response>(
    val transform: ModifyRequest<Request>,
) : Middleware<Request, Response> {
    override suspend fun <H : Handler<Request, Response>> handle(request: Request, next: H): Response {
        val modifiedRequest = transform.modifyRequest(request)
        return next.handle(modifiedRequest)
    }
}
