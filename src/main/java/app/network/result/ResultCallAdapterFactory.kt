/*
 * Lets Retrofit choose ResultCallAdapter for service methods returning Call<Result<X>>, passing X
 * as the body type to decode.
 */
package app.network.result

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit

class ResultCallAdapterFactory : CallAdapter.Factory() {



    override fun get(
        returnType: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): CallAdapter<*, *>? {
        val rawType = getRawType(returnType)
        // Returning null lets Retrofit try other factories for return types that are not Call.
        if (rawType != Call::class.java) return null
        val callInnerType: Type
        if (returnType is ParameterizedType) {
            callInnerType = getParameterUpperBound(0, returnType)
        } else {
            throw IllegalStateException("return type must be parameterized as Call<NetworkResponse<<Foo>> or Call<NetworkResponse<out Foo>>")
        }

        // A Call of anything other than Result is likewise left to other factories.
        if (getRawType(callInnerType) != Result::class.java){
            return null
        }
        if (callInnerType is ParameterizedType) {
            // For Call<Result<out Foo>>, the upper bound yields Foo, the type the converters
            // decode.
            val successBodyType = getParameterUpperBound(0, callInnerType)
            return ResultCallAdapter<Any>(successBodyType)

        } else {
            throw IllegalStateException("Response must be parameterized as NetworkResponse<Foo> or NetworkResponse<out Foo>")
        }
    }

}
