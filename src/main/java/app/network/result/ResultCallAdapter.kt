/*
 * Tells Retrofit to decode bodies as the success type and wraps each call in ResultCall.
 */
package app.network.result

import java.lang.reflect.Type

import retrofit2.Call
import retrofit2.CallAdapter

class ResultCallAdapter<R>(private val successType: Type) : CallAdapter<R, Call<Result<R>>> {
    override fun responseType(): Type = successType
    override fun adapt(call: Call<R>): Call<Result<R>> = ResultCall(call)
}
