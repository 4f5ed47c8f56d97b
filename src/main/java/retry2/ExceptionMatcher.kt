/*
 * Pairs an exception class with a function mapping instances to RetryDecision.
 */
package retry2

import sl.KClass

class ExceptionMatcher<T : Throwable>(
    val exceptionClass: KClass<T>,
    val evaluator: (T) -> RetryDecision
)
