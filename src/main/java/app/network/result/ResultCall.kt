/*
 * Adapts a Retrofit call so every asynchronous outcome reaches the caller's callback through
 * onResponse as a Result. EnqueueCallback maps a 2xx response to Success, any other status to
 * ApiError and a thrown failure to NetworkError, so it never calls the caller's onFailure.
 * Cancellation, request and timeout queries go straight to the wrapped call.
 */
package app.network.result

import okhttp3.Request

import okio.Timeout

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class ResultCall<T>(
    private val delegate : Call<T>
) : Call<Result<T>> {

    /**
     * Only enqueue is supported; synchronous use throws.
     */
    override fun execute(): retrofit2.Response<Result<T>> {
        throw UnsupportedOperationException("ResultCall doesn't support execute")
    }

    /**
     * Hands the callback this wrapper so the caller sees its own call, not the delegate.
     */
    override fun enqueue(callback: Callback<Result<T>>) = delegate.enqueue(
        EnqueueCallback(
            callback = callback,
            resultCall = this
        )
    )

    class EnqueueCallback<T> constructor(
        private val callback: Callback<Result<T>>,
        private val resultCall: ResultCall<T>
    ) : Callback<T>{
        override fun onResponse(call: Call<T>, response: retrofit2.Response<T>) {
            val body = response.body()
            val code = response.code()
            val error = response.errorBody()

            callback.onResponse(
                resultCall,
                if (response.isSuccessful){
                    // An empty body arrives as null, which callers check for.
                    @Suppress("UNCHECKED_CAST")
                    Response.success<Result<T>>(
                        Result.Success(body as T)
                    )
                }else{
                    // A non-2xx status still arrives as Response.success; the error body is read
                    // as text, or null if absent.
                    Response.success<Result<T>>(
                        Result.ApiError(
                            code = code,
                            errorMessage = error?.string()
                        )
                    )
                }
            )
        }

        override fun onFailure(call: Call<T>, t: Throwable) {

            callback.onResponse(
                resultCall,
                Response.success<Result<T>>(
                    Result.NetworkError(t)
                )
            )
        }

    }

    override fun isExecuted(): Boolean = delegate.isExecuted()

    override fun cancel() {
        delegate.cancel();
    }

    override fun isCanceled(): Boolean = delegate.isCanceled()

    /**
     * Clones and rewraps the delegate, since a Retrofit call can be enqueued only once.
     */
    override fun clone(): Call<Result<T>>  = ResultCall(delegate.clone())

    override fun request(): Request {
        return delegate.request()
    }

    override fun timeout(): Timeout {
        return delegate.timeout()
    }
}
