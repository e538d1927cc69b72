package `in`.norrabex.shardul.nativeapp

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 * Lets through only https requests to the school's own host; the request itself is passed on
 * unchanged.
 */
class ParentRepositoryInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val url = chain.request().url
        if (!url.isHttps || url.host != "school.example") throw IOException("Blocked request")
        return chain.proceed(chain.request())
    }
}
