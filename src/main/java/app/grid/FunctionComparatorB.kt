package app.grid

import java.util.Comparator
import kotlin.jvm.functions.Function2

/**
 * The sign convention comes entirely from the wrapped function; kind plays no part in ordering.
 */
class FunctionComparatorB<T>(
    @JvmField
    val kind: Int,
    @JvmField
    val comparison: Function2<T, T, Int>
) : Comparator<T>
{
    // Every kind compares through the same function.
    override fun compare(lhs: T, rhs: T): Int
    {
        return comparison.invoke(lhs, rhs)
    }

}
