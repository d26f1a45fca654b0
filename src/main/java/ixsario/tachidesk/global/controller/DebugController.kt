/*
 * Serves debug HTTP handlers for testing cookies. The redirect handlers set two cookies on a
 * redirect response, and the setCookie handlers set cookies alongside a fixed JSON body. Each of
 * these logs the incoming request headers, so cookies a client sends back can be checked.
 * sendGetRequest instead makes an outgoing GET through the injected NetworkHelper client to a
 * local echo URL built by echoUrl.
 */
package ixsario.tachidesk.global.controller

import eu.kanade.tachiyomi.network.GET
import eu.kanade.tachiyomi.network.NetworkHelper
import eu.kanade.tachiyomi.network.awaitSuccess
import io.javalin.http.Context
import io.javalin.plugin.openapi.dsl.DocumentedHandler
import io.javalin.plugin.openapi.dsl.OpenApiDocumentation
import io.javalin.plugin.openapi.dsl.documented
import kotlinx.coroutines.runBlocking
import mu.KotlinLogging
import okhttp3.HttpUrl.Companion.toHttpUrl
import uy.kohesive.injekt.injectLazy

/** Debug endpoints for testing cookie handling */
object DebugController {
  private val logger = KotlinLogging.logger {}

  /**
   * Resolved from Injekt on first access, and only sendGetRequest reads it.
   */
  val network: NetworkHelper by injectLazy()

  private fun echoUrl(api: String): String {
    // OkHttp's addPathSegment treats "." and ".." as dot segments that would move the path off
    // /echo/. Other input, slashes included, is encoded into one segment, so "a/b" gives
    // .../echo/a%2Fb.
    require(api != "." && api != "..") { "Invalid api: $api" }
    return "http://127.0.0.1:4567/api/v1/echo/".toHttpUrl().newBuilder().addPathSegment(api).build().toString()
  }

  val redirect: DocumentedHandler =
      documented(
          OpenApiDocumentation(),
          { ctx: Context ->
            logger.info { "[Cookie]request headers:" + ctx.headerMap() }
            // Both cookies ride on the redirect response, so a client that stores them and follows
            // the redirect should send foo and bar to the setCookie echo path.
            ctx.res.addHeader("Set-Cookie", "foo=abcd; Path=/; Max-Age=2592000; HttpOnly; SameSite=Lax")
            ctx.res.addHeader("Set-Cookie", "bar=1234; Path=/; Max-Age=2592000; SameSite=Lax")
            ctx.redirect("http://127.0.0.1:4567/api/v1/echo/setCookie")
          },
      )

  val redirect2: DocumentedHandler =
      documented(
          OpenApiDocumentation(),
          { ctx: Context ->
            logger.info { "[Cookie]request headers:" + ctx.headerMap() }
            ctx.res.addHeader("Set-Cookie", "foo=abcd; Path=/; Max-Age=2592000; HttpOnly; SameSite=Lax")
            ctx.res.addHeader("Set-Cookie", "bar=1234; Path=/; Max-Age=2592000; SameSite=Lax")
            ctx.redirect("http://127.0.0.1:4567/api/v1/echo/404")
          },
      )

  val setCookie: DocumentedHandler =
      documented(
          OpenApiDocumentation(),
          { ctx: Context ->
            logger.info { "[Cookie]request headers:" + ctx.headerMap() }
            ctx.json(mapOf("a" to "b"))
            ctx.res.addHeader("Set-Cookie", "ming=1234; Path=/; Max-Age=2592000; HttpOnly; SameSite=Lax")
            ctx.res.addHeader("Set-Cookie", "xing=abcd; Path=/; Max-Age=2592000; SameSite=Lax")
          },
      )

  val setCookie2: DocumentedHandler =
      documented(
          OpenApiDocumentation(),
          { ctx: Context ->
            logger.info { "[Cookie]request headers:" + ctx.headerMap() }
            ctx.json(mapOf("a" to "b"))
            // The first header clears any stored token cookie with an expiry in the past, and the
            // second sets a new partitioned token.
            ctx.res.addHeader("Set-Cookie", "token=; Path=/; Expires=Thu, 01-Jan-70 00:00:00 GMT; HttpOnly; SameSite=None")
            ctx.res.addHeader("Set-Cookie", "token=12345678; Path=/; Expires=Thu, 02-Apr-26 03:36:07 GMT; HttpOnly; SameSite=None; Partitioned")
          },
      )

  /** Forwards a GET request to the echo endpoint named by the "api" query parameter */
  val sendGetRequest: DocumentedHandler =
      documented(
          OpenApiDocumentation(),
          { ctx: Context ->
            val api = ctx.queryParam("api")!!
            // A missing api parameter throws above, outside this try. Failures inside it, such as
            // the require in echoUrl or an error from awaitSuccess, are only logged, so the JSON
            // reply below is still sent.
            try {
              val res =
                  runBlocking { network.client.newCall(GET(echoUrl(api))).awaitSuccess() }
              logger.info { "[Cookie]sendGetRequest $res" }
              // Closing releases the response body and its connection.
              res.close()
            } catch (e: Exception) {
              logger.error(e) { "[Cookie]sendGetRequest error:" }
            }
            ctx.json(mapOf("a" to "b"))
          },
      )
}
