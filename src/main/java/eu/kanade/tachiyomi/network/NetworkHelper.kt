/*
 * Builds one OkHttp client with 30-second connect and read timeouts and an in-memory cookie jar.
 * The jar stores cookies that responses set and gives each request the unexpired ones that match
 * its url. Both jar methods share one list and lock on the jar object.
 */
package eu.kanade.tachiyomi.network

import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

class NetworkHelper {
    /** Keeps the cookies that responses set and sends the live ones on later calls. */
    private val cookieJar = object : CookieJar {
        private val cookies = mutableListOf<Cookie>()

        @Synchronized
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            for (cookie in cookies) {
                // A new cookie replaces any stored cookie with the same name, domain and path, so
                // an already-expired cookie deletes the old one without being added itself.
                this.cookies.removeAll { it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path }
                if (cookie.expiresAt > System.currentTimeMillis()) {
                    this.cookies += cookie
                }
            }
        }

        @Synchronized
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            cookies.removeAll { it.expiresAt <= System.currentTimeMillis() }
            return cookies.filter { it.matches(url) }
        }
    }

    val client: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
}
