package brivotec

import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

/**
 * Put before the Gson factory: its [ResponseBodyConverter] hands an empty body back as null and
 * every other body on to the next converter.
 */
class EmptyBodyConverterFactory : Converter.Factory() {
    override fun responseBodyConverter(
        type: Type,
        annotations: Array<Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *> = ResponseBodyConverter(retrofit, this, type, annotations)
}
