/*
 * Turns a Retrofit response with an empty body into null and hands any other body to the converter
 * that comes after the given factory.
 */
package brivotec

import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.io.IOException
import java.lang.reflect.Type

class ResponseBodyConverter(
    retrofit: Retrofit,
    converterFactory: EmptyBodyConverterFactory,
    type: Type,
    annotations: Array<Annotation>
) :
    Converter<ResponseBody, Any?> {
    private val bodyConverter: Converter<ResponseBody, Any?> =
        retrofit.nextResponseBodyConverter<Any?>(converterFactory, type, annotations) as Converter<ResponseBody, Any?>

    @Throws(IOException::class)
    override fun convert(value: ResponseBody): Any? {
        // contentLength is -1 when the length is unknown, so only an exactly zero length becomes
        // null.
        return if (value.contentLength() != 0L) {
            bodyConverter.convert(value)
        } else null
    }
}
