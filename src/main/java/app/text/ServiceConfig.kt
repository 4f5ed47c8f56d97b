/*
 * Holds the settings createService needs. The base URL starts empty and must be set before use,
 * the interceptor list can be extended, and the converter factory defaults to a lenient Gson
 * converter.
 */
package app.text

import com.google.gson.GsonBuilder
import okhttp3.Interceptor
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Converter
import retrofit2.converter.gson.GsonConverterFactory

class ServiceConfig(isVerbose: Boolean) {

    var baseUrl: String = ""
    /**
     * Starts with a single logging interceptor; callers may append more before passing the config
     * to createService.
     */
    val interceptors = ArrayList<Interceptor>()
    var converterFactory: Converter.Factory

    init {
        val gson = GsonBuilder().apply {
            setLenient()
        }.create()
        converterFactory = GsonConverterFactory.create(gson)

        // Both modes currently log nothing.
        if (isVerbose) {
            interceptors.add(
                HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE }
            )
        } else {
            interceptors.add(
                HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE }
            )
        }

    }
}
