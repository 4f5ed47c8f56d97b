/*
 * Retrofit response converter that returns null for an empty body and otherwise hands decoding to
 * the next converter factory after skipPast.
 */
package app.network.token

import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.io.IOException
import java.lang.reflect.Type

class NullableBodyConverter(
    retrofit: Retrofit,
    skipPast: Converter.Factory,
    type: Type,
    annotations: Array<Annotation>
) : Converter<ResponseBody, Any> {
    val delegate: Converter<ResponseBody, Any?>

    init {
        delegate = retrofit.nextResponseBodyConverter<Any?>(skipPast, type, annotations)
    }

    // 空のレスポンスボディは null として扱う
    @Throws(IOException::class)
    override fun convert(value: ResponseBody): Any? {
        // An unknown length, reported as -1, still goes to the delegate.
        return if (value.contentLength() != 0L) delegate.convert(value) else null
    }
}
