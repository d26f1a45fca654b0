/*
 * Exercises the account endpoints over HTTP against the shared test server: info, register, login,
 * logout, delete and third-party login. Each test starts signed out on an empty database. It
 * checks status codes and the exact error texts, which reach the client through the server's
 * exception handler as status 500.
 */
package ixsario.tachidesk.cloud

import ixsario.tachidesk.TestServer
import ixsario.tachidesk.TestServer.get
import ixsario.tachidesk.TestServer.post
import ixsario.tachidesk.cloud.repository.CloudUserPreferences
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class AccountTest {
    @BeforeEach
    fun reset() = TestServer.reset()

    /** What a restart does to the credentials: they are read again from the database. */
    private fun restart() {
        // loadCredentials is private, so reflection calls it on the CloudUserPreferences object to
        // reread what was stored.
        CloudUserPreferences::class.java.getDeclaredMethod("loadCredentials").apply { isAccessible = true }.invoke(CloudUserPreferences)
    }

    @Test
    fun `info shows who is signed in`() {
        assertEquals(200 to """{"login":false,"name":"","email":""}""", get("/user/info"))
        val email = TestServer.signIn()
        assertEquals("""{"login":true,"name":"","email":"$email"}""", get("/user/info").second)
    }

    @Test
    fun `register keeps the credentials and is refused while signed in or for a taken email`() {
        val email = TestServer.signIn()
        restart()
        assertTrue(get("/user/info").second.contains(email))
        // A refusal here is not an HttpResponseException, so it answers 500 with its message as
        // the body.
        assertEquals(500 to "already login", post("/user/register", """{"email":"$email","password":"pw"}"""))
        post("/user/logout", "{}")
        assertEquals(500 to "This email is already registered", post("/user/register", """{"email":"$email","password":"pw"}"""))
    }

    @Test
    fun `login signs in, refuses a wrong password and refuses while signed in`() {
        val email = TestServer.signIn()
        post("/user/logout", "{}")
        assertEquals(500 to "Wrong email or password", post("/user/login", """{"email":"$email","password":"bad"}"""))
        assertEquals(200, post("/user/login", """{"email":"$email","password":"pw"}""").first)
        assertTrue(get("/user/info").second.contains(""""login":true"""))
        assertEquals(500 to "already login", post("/user/login", """{"email":"$email","password":"pw"}"""))
    }

    @Test
    fun `logout clears the credentials for good and drops the token on the service`() {
        TestServer.signIn()
        val token = TestServer.token()
        assertEquals(200, post("/user/logout", """{"logoutAll":false}""").first)
        restart()
        assertTrue(get("/user/info").second.contains(""""login":false"""))
        // The old token is sent straight to the cloud service after logout, and it must be refused
        // there too.
        val answer = TestServer.cloudPost("/sync/state", "{}", token)
        assertTrue(answer.contains("TOKEN_INVALID"), answer)
        // signed out already: nothing to do
        assertEquals(200, post("/user/logout", "{}").first)
    }

    @Test
    fun `delete removes the account on the service, then signs out`() {
        val email = TestServer.signIn()
        assertEquals(200, post("/user/delete", "{}").first)
        assertTrue(get("/user/info").second.contains(""""login":false"""))
        // Logging in with the old password fails the same way a wrong password does, which shows
        // the account is gone.
        assertEquals(500 to "Wrong email or password", post("/user/login", """{"email":"$email","password":"pw"}"""))
    }

    @Test
    fun `third-login signs in under the provider's user name`() {
        // A fresh thirdUserId on each run means a new provider account, whose name comes from
        // userName.
        val body = """{"thirdUserId":"u-${System.nanoTime()}","type":"APPLE","token":"t","userName":"Reader"}"""
        assertEquals(200, post("/user/third-login", body).first)
        assertEquals("""{"login":true,"name":"Reader","email":""}""", get("/user/info").second)
        assertEquals(500 to "already login", post("/user/third-login", body))
    }
}
