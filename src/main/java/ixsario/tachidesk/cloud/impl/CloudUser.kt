/*
 * Tracks the signed-in state of a cloud account, which counts as logged in whenever the stored
 * token is non-empty. Register, login and third-party login throw while already logged in, call
 * UserClient with caller info attached, and save the returned token into CloudUserPreferences.
 * Logout and delete return quietly when logged out, and both end by wiping the stored credentials
 * and disabling sync for the email that was stored. Logout wipes before its remote call, while
 * delete wipes only after its remote call.
 */
package ixsario.tachidesk.cloud.impl

import app.tachimanga.cloud.model.request.ThirdLoginRequest
import app.tachimanga.cloud.model.request.UserDeleteRequest
import app.tachimanga.cloud.model.request.UserLoginRequest
import app.tachimanga.cloud.model.request.UserLogoutRequest
import app.tachimanga.cloud.model.request.UserRegisterRequest
import app.tachimanga.cloud.model.response.ThirdLoginResult
import app.tachimanga.cloud.model.response.UserLoginResult
import app.tachimanga.cloud.model.response.UserRegisterResult
import kotlinx.serialization.Serializable
import mu.KotlinLogging
import ixsario.tachidesk.cloud.model.dataclass.CloudUserInfoDataClass
import ixsario.tachidesk.cloud.remote.client.UserClient
import ixsario.tachidesk.cloud.remote.network.ApiClient
import ixsario.tachidesk.cloud.repository.CloudUserPreferences
import java.io.IOException

object CloudUser {
    private val logger = KotlinLogging.logger {}
    private val userPreferences = CloudUserPreferences

    fun isLogin(): Boolean {
        return !userPreferences.token.isNullOrEmpty()
    }

    fun getToken(): String? {
        return userPreferences.token
    }

    fun getEmail(): String? {
        return userPreferences.email
    }

    fun getName(): String? {
        return userPreferences.name
    }

    /**
     * When logged out, only login = false is set, so name and email keep the data class defaults;
     * when logged in, a missing name or email becomes an empty string.
     */
    fun info(): CloudUserInfoDataClass {
        if (!isLogin()) {
            return CloudUserInfoDataClass(login = false)
        }
        return CloudUserInfoDataClass(
            login = true,
            name = userPreferences.name ?: "",
            email = userPreferences.email ?: "",
        )
    }

    @Serializable
    data class UserRegisterInput(
        val email: String? = null,
        val password: String? = null,
    )

    @Serializable
    data class UserLoginInput(
        val email: String? = null,
        val password: String? = null,
    )

    @Serializable
    data class UserLogoutInput(
        val logoutAll: Boolean? = null,
    )

    @Serializable
    data class UserDeleteInput(
        val foo: String? = null,
    )

    @Serializable
    data class ThirdLoginInput(
        val thirdUserId: String? = null,
        val type: String? = null,
        val token: String? = null,
        val userName: String? = null,
    )

    suspend fun register(input: UserRegisterInput) {
        if (isLogin()) {
            throw IOException("already login")
        }
        val resp: UserRegisterResult = UserClient.register(
            UserRegisterRequest().apply {
                email = input.email
                password = input.password
                callerInfo = ApiClient.buildCallerInfo()
            },
        )
        /**
         * Email registration stores the type "EMAIL", turns a null input email into "", and passes
         * no name, unlike thirdLogin.
         */
        userPreferences.saveCredentials(
            email = input.email ?: "",
            type = "EMAIL",
            token = resp.token,
        )
    }

    suspend fun login(input: UserLoginInput) {
        if (isLogin()) {
            throw IOException("already login")
        }
        val resp: UserLoginResult = UserClient.login(
            UserLoginRequest().apply {
                email = input.email
                password = input.password
                callerInfo = ApiClient.buildCallerInfo()
            },
        )
        userPreferences.saveCredentials(
            email = input.email ?: "",
            type = "EMAIL",
            token = resp.token,
        )
    }

    suspend fun logout(input: UserLogoutInput) {
        if (!isLogin()) {
            logger.info { "already logout" }
            return
        }

        // The token must be read before clearTokenAndSyncState wipes it, because afterwards
        // getToken would return the empty string; it is then passed explicitly to the remote
        // logout.
        val token = getToken()
        // Local credentials are cleared before the network call, so the user is logged out locally
        // even if the remote logout throws; such failures are only logged.
        clearTokenAndSyncState()
        try {
            UserClient.logout(
                UserLogoutRequest().apply {
                    logoutAll = input.logoutAll
                    callerInfo = ApiClient.buildCallerInfo()
                },
                token = token,
            )
        } catch (e: Exception) {
            logger.info(e) { "logout fail" }
        }
    }

    suspend fun delete(input: UserDeleteInput) {
        if (!isLogin()) {
            logger.info { "already logout" }
            return
        }

        // If the remote delete throws, the exception propagates before the local wipe, so the
        // credentials stay saved and isLogin stays true.
        UserClient.delete(
            UserDeleteRequest().apply {
                callerInfo = ApiClient.buildCallerInfo()
            },
        )

        clearTokenAndSyncState()
    }

    suspend fun thirdLogin(input: ThirdLoginInput) {
        if (isLogin()) {
            throw IOException("already login")
        }
        val resp: ThirdLoginResult = UserClient.thirdLogin(
            ThirdLoginRequest().apply {
                type = input.type
                token = input.token
                thirdUserId = input.thirdUserId
                userName = input.userName
                callerInfo = ApiClient.buildCallerInfo()
            },
        )
        // The email and name are taken from the server response rather than the input, and the
        // stored type is the caller's type, or "" if it is null.
        userPreferences.saveCredentials(
            email = resp.email ?: "",
            type = input.type ?: "",
            token = resp.token,
            name = resp.userName,
        )
    }

    /**
     * The email is captured before saveCredentials overwrites it with empty strings, so sync is
     * disabled for the account that was signed in; a null email is passed as "".
     */
    private fun clearTokenAndSyncState() {
        val email = userPreferences.email
        userPreferences.saveCredentials("", "", "")
        Sync.disableSyncByEmail(email ?: "")
    }
}
