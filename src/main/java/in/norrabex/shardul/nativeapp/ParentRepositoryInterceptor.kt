/*
 * Hands every request to the next stage of the OkHttp chain unchanged and returns its response.
 */
package `in`.norrabex.shardul.nativeapp

import okhttp3.Interceptor
import okhttp3.Response

/** The repository's application interceptor: each request goes on unchanged. */
class ParentRepositoryInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}
