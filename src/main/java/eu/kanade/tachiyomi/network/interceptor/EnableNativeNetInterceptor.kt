package eu.kanade.tachiyomi.network.interceptor

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Where a host app with its own network stack is around, it takes the calls this marks; this
 * server has none, so each call goes on through OkHttp as it is.
 */
class EnableNativeNetInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}
