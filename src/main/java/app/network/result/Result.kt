/*
 * Holds a call's outcome: success body, HTTP error code with its text, or transport exception.
 */
package app.network.result

sealed class Result<out T> {
    data class Success<T>(val body: T) : Result<T>()
    data class ApiError(
        val code: Int,
        val errorMessage: String?
    ) : Result<Nothing>()

    data class NetworkError(val exception: Throwable) : Result<Nothing>()
}
