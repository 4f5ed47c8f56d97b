/*
 * Holds an ordered, mutable list of middleware and acts as one middleware itself. Each handle call
 * composes the current list around next, with the front entry outermost.
 */
package middleware

import sdk.io.Handler

class MiddlewareRegistry<Request, Response> : Middleware<Request,Response> {
    enum class Order { Before, After }

    val middlewares: ArrayDeque<Middleware<Request, Response>> = ArrayDeque()

    override suspend fun <H : Handler<Request, Response>> handle(
        request: Request,
        next: H
    ): Response {
        if (middlewares.isEmpty()) return next.handle(request)
        val pipeline: Handler<Request, Response> = MiddlewareChain.compose(next, *middlewares.toTypedArray())
        return pipeline.handle(request)
    }

    fun add(middleware: Middleware<Request, Response>, order: Order) {
        when (order) {
            // Before puts the entry at the front: adding A then B as Before gives [B, A], so B
            // runs first.
            Order.Before -> middlewares.addFirst(middleware)
            Order.After -> middlewares.addLast(middleware)
        }
    }
}
