package app.restore2

import java.util.function.Predicate

/**
 * kind only picks a branch, and every branch returns the wrapped function's result for obj, so
 * test always equals function(obj).
 */
class PredicateAdapter(private val kind: Int, private val function: Function1<Any?, Boolean>) : Predicate<Any?> {
    override fun test(obj: Any?): Boolean {
        // Each kind stands for a different caller; every one delegates to the wrapped function.
        return when (kind) {
            0 -> function.invoke(obj)
            1 -> {
                function.invoke(obj)
            }
            2 -> {
                function.invoke(obj)
            }
            3 -> {
                function.invoke(obj)
            }
            else -> {
                function.invoke(obj)
            }
        }
    }
}
