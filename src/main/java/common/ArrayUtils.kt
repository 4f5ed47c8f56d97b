package common

/** Array helpers under the names the premium import calls them by. */
object ArrayUtils {
    fun <T> contains(array: Array<out T>, value: T): Boolean = array.contains(value)
}
