/*
 * Checks the server's global endpoints through TestServer's get and post, which return a status
 * and body pair: a meta value, the echo redirect and cookies, the cookies kept by the server's own
 * HTTP client as seen in its log, the pip status, and two library calls. JUnit makes a new
 * instance per test by default, so the reset in init runs before each test.
 */
package ixsario.tachidesk.global

import com.belrora.chinese.ChineseUtils
import ixsario.tachidesk.TestServer
import ixsario.tachidesk.TestServer.get
import ixsario.tachidesk.TestServer.post
import ixsario.tachidesk.manga.impl.PipStatus
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zaltenor.NativeString

class GlobalTest {
    init {
        TestServer.reset()
    }

    @Test
    fun `a global meta value is stored, changed and read back`() {
        // A key never set answers JSON null under its own name, and the second modify replaces the
        // first value instead of adding one.
        assertEquals("""{"theme":null}""", post("/meta/get", """{"key":"theme"}""").second)
        post("/meta/modify", """{"key":"theme","value":"dark"}""")
        post("/meta/modify", """{"key":"theme","value":"light"}""")
        assertEquals("""{"theme":"light"}""", post("/meta/get", """{"key":"theme"}""").second)
    }

    @Test
    fun `echo redirect and setCookie answer with their cookies`() {
        // Redirects are not followed, so the 302 itself and its Set-Cookie headers can be checked.
        val client = OkHttpClient.Builder().followRedirects(false).build()
        client.newCall(Request.Builder().url("${TestServer.API}/echo/redirect").build()).execute().use {
            assertEquals(302, it.code)
            assertEquals("http://127.0.0.1:4567/api/v1/echo/setCookie", it.header("Location"))
            // Cookie attributes after the first semicolon are cut off, leaving only the name=value
            // pairs in header order.
            assertEquals(listOf("foo=abcd", "bar=1234"), it.headers("Set-Cookie").map { c -> c.substringBefore(";") })
        }
        client.newCall(Request.Builder().url("${TestServer.API}/echo/setCookie").build()).execute().use {
            assertEquals(listOf("ming=1234", "xing=abcd"), it.headers("Set-Cookie").map { c -> c.substringBefore(";") })
            assertEquals("""{"a":"b"}""", it.body!!.string())
        }
    }

    @Test
    fun `the server's own client keeps the cookies it is given and sends them later`() {
        val log = TestServer.captureLog("ixsario.tachidesk.global.controller.DebugController")
        get("/echo/sendGetRequest?api=setCookie")
        // The first call left ming and xing in the client's cookies; clearing the log keeps only
        // the lines of the second call.
        log.list.clear()
        get("/echo/sendGetRequest?api=redirect")
        val headers = log.list.map { it.formattedMessage }.filter { "request headers" in it }
        // The redirect call is expected to log two request header lines: the request to redirect,
        // then the followed request to setCookie.
        assertEquals(2, headers.size, headers.toString())
        assertTrue(headers.all { "ming=1234" in it && "xing=abcd" in it }, headers.toString())
        // Only the followed request can carry foo, since the redirect's own answer is what set it.
        assertTrue("foo=abcd" in headers[1], headers[1])
    }

    @Test
    fun `pip ping answers the status the host set`() {
        PipStatus.pipStatus = 2
        assertEquals(200 to "2", get("/pip/ping"))
    }

    @Test
    fun `the small library calls`() {
        assertEquals("漢字", ChineseUtils.toSimplified("漢字"))
        assertEquals("汉字", ChineseUtils.toTraditional("汉字"))
        assertNull(ChineseUtils.toSimplified(null))
        // Needs the native.lib system property set to the library file's absolute path, as
        // System.load requires.
        System.load(System.getProperty("native.lib"))
        // Indexes are zero-based: in manga, ng starts at index 2.
        assertEquals(2, NativeString.indexOf("manga", "ng"))
        assertEquals(-1, NativeString.indexOf("manga", "x"))
    }
}
