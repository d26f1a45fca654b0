/*
 * Stand-in for the cloud service (a program of its own, not to be had here): accounts, tokens and
 * each account's sync commits, kept in memory. Every call answers {code, message, data}, code
 * "SUCCESS" when it worked. Settings (system properties): cloud.port (4570), cloud.maxDiffSeconds
 * (300), cloud.clockOffsetSeconds (0, shifts the clock it reports).
 */
package standin.cloud

import app.tachimanga.cloud.model.dto.SyncCommitDTO
import app.tachimanga.cloud.model.dto.SyncCommitResultDTO
import app.tachimanga.cloud.model.request.ThirdLoginRequest
import app.tachimanga.cloud.model.request.UserDeleteRequest
import app.tachimanga.cloud.model.request.UserLoginRequest
import app.tachimanga.cloud.model.request.UserLogoutRequest
import app.tachimanga.cloud.model.request.UserRegisterRequest
import app.tachimanga.cloud.model.request.SyncFetchRequest
import app.tachimanga.cloud.model.request.SyncGetStateRequest
import app.tachimanga.cloud.model.request.SyncPushRequest
import app.tachimanga.cloud.model.response.ApiResult
import app.tachimanga.cloud.model.response.SyncFetchResult
import app.tachimanga.cloud.model.response.SyncGetStateResult
import app.tachimanga.cloud.model.response.SyncPushResult
import app.tachimanga.cloud.model.response.ThirdLoginResult
import app.tachimanga.cloud.model.response.UserDeleteResult
import app.tachimanga.cloud.model.response.UserLoginResult
import app.tachimanga.cloud.model.response.UserLogoutResult
import app.tachimanga.cloud.model.response.UserRegisterResult
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import io.javalin.Javalin
import io.javalin.http.Context
import java.util.UUID

class CloudService(private val maxDiffSeconds: Long = 300, var clockOffsetSeconds: Long = 0) {
    private class Account(val email: String?, val password: String?, val thirdKey: String?, val userName: String?) {
        val createdAt = System.currentTimeMillis()
        val commits = mutableListOf<SyncCommitDTO>()
    }

    private class Refused(val code: String, message: String) : Exception(message)

    private val accounts = mutableListOf<Account>()
    private val tokens = HashMap<String, Account>()
    private val mapper = ObjectMapper()
        .setSerializationInclusion(JsonInclude.Include.NON_NULL)
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)

    fun start(port: Int): Javalin =
        Javalin.create().apply {
            call("/api/user/register", UserRegisterRequest::class.java) { request, _, _ ->
                if (request.email.isNullOrBlank() || request.password.isNullOrBlank()) {
                    throw Refused("PARAM_ERROR", "Email and password are required")
                }
                if (accounts.any { it.email == request.email }) {
                    throw Refused("EMAIL_EXISTS", "This email is already registered")
                }
                UserRegisterResult().apply { token = signIn(Account(request.email, request.password, null, null)) }
            }
            call("/api/user/login", UserLoginRequest::class.java) { request, _, _ ->
                val account = accounts.find { it.email == request.email && it.password == request.password }
                    ?: throw Refused("LOGIN_FAILED", "Wrong email or password")
                UserLoginResult().apply { token = signIn(account) }
            }
            call("/api/third-auth/login", ThirdLoginRequest::class.java) { request, _, _ ->
                // stands in for the other provider too: any type and thirdUserId sign in
                if (request.type.isNullOrBlank() || request.thirdUserId.isNullOrBlank()) {
                    throw Refused("PARAM_ERROR", "type and thirdUserId are required")
                }
                val key = request.type + ":" + request.thirdUserId
                val account = accounts.find { it.thirdKey == key } ?: Account(null, null, key, request.userName)
                ThirdLoginResult().apply {
                    token = signIn(account)
                    userName = account.userName
                    email = account.email
                }
            }
            call("/api/user/logout", UserLogoutRequest::class.java, signedIn = true) { request, account, token ->
                tokens.remove(token)
                if (request.logoutAll == true) {
                    tokens.values.removeIf { it === account }
                }
                UserLogoutResult()
            }
            call("/api/user/delete", UserDeleteRequest::class.java, signedIn = true) { _, account, _ ->
                tokens.values.removeIf { it === account }
                accounts.remove(account)
                UserDeleteResult()
            }
            call("/api/sync/state", SyncGetStateRequest::class.java, signedIn = true) { _, account, _ ->
                SyncGetStateResult().apply {
                    maxCommitId = account!!.commits.size.toLong()
                    fullSyncBefore = account.createdAt
                    serverTimestamp = now()
                    maxDiffSeconds = this@CloudService.maxDiffSeconds
                }
            }
            call("/api/sync/fetch", SyncFetchRequest::class.java, signedIn = true) { request, account, _ ->
                val start = request.startCommitId ?: 0
                val after = account!!.commits.filter { it.commitId > start }
                val batch = after.take(request.batchSize ?: 200)
                SyncFetchResult().apply {
                    commits = batch
                    commitsRemaining = (after.size - batch.size).toLong()
                    batchMaxCommitId = batch.lastOrNull()?.commitId ?: start
                    userMaxCommitId = account.commits.size.toLong()
                    serverTimestamp = now()
                }
            }
            call("/api/sync/push", SyncPushRequest::class.java, signedIn = true) { request, account, _ ->
                val results = request.commits.orEmpty().map { commit ->
                    commit.commitId = account!!.commits.size + 1L
                    commit.dataId = commit.commitId
                    account.commits += commit
                    SyncCommitResultDTO().apply {
                        clientDataId = commit.clientDataId
                        commitId = commit.commitId
                    }
                }
                SyncPushResult().apply {
                    this.results = results
                    userMaxCommitId = account!!.commits.size.toLong()
                }
            }
        }.start("127.0.0.1", port)

    private fun now() = System.currentTimeMillis() + clockOffsetSeconds * 1000

    private fun signIn(account: Account): String {
        if (account !in accounts) {
            accounts += account
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = account
        return token
    }

    /** Answers a POST with the action's result; a refusal, or a call needing a token without a valid one, gets its code. */
    private fun <T> Javalin.call(path: String, type: Class<T>, signedIn: Boolean = false, action: (T, Account?, String?) -> Any) {
        post(path) { ctx: Context ->
            val result = ApiResult<Any>()
            try {
                val request = mapper.readValue(ctx.body(), type)
                synchronized(this@CloudService) {
                    val token = ctx.header("X-TOKEN")
                    val account = tokens[token]
                    if (signedIn && account == null) {
                        throw Refused("TOKEN_INVALID", "Sign in required")
                    }
                    result.data = action(request, account, token)
                }
                result.code = "SUCCESS"
            } catch (e: Refused) {
                result.code = e.code
                result.message = e.message
            }
            ctx.contentType("application/json").result(mapper.writeValueAsString(result))
        }
    }
}

fun main() {
    CloudService(
        System.getProperty("cloud.maxDiffSeconds", "300").toLong(),
        System.getProperty("cloud.clockOffsetSeconds", "0").toLong(),
    ).start(System.getProperty("cloud.port", "4570").toInt())
}
