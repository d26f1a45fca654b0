/*
 * Wraps the account endpoints (register, login, logout, delete and third-party login) as suspend
 * calls that post through ApiClient.send. Each returns the unwrapped data, or throws
 * ServerException when the server code is not SUCCESS. All five paths start with /api/user/ or
 * /api/third-auth/, so ApiClient logs neither their payloads nor their responses.
 */
package ixsario.tachidesk.cloud.remote.client

import app.tachimanga.cloud.model.request.ThirdLoginRequest
import app.tachimanga.cloud.model.request.UserDeleteRequest
import app.tachimanga.cloud.model.request.UserLoginRequest
import app.tachimanga.cloud.model.request.UserLogoutRequest
import app.tachimanga.cloud.model.request.UserRegisterRequest
import app.tachimanga.cloud.model.response.ApiResult
import app.tachimanga.cloud.model.response.ThirdLoginResult
import app.tachimanga.cloud.model.response.UserDeleteResult
import app.tachimanga.cloud.model.response.UserLoginResult
import app.tachimanga.cloud.model.response.UserLogoutResult
import app.tachimanga.cloud.model.response.UserRegisterResult
import com.fasterxml.jackson.core.type.TypeReference
import ixsario.tachidesk.cloud.remote.network.ApiClient

object UserClient {

    /**
     * No token is passed, so ApiClient uses whatever CloudUser.getToken() returns and adds X-TOKEN
     * only if that value is non-empty.
     */
    suspend fun register(request: UserRegisterRequest): UserRegisterResult {
        return ApiClient.send("/api/user/register", request, object : TypeReference<ApiResult<UserRegisterResult>>() {})
    }

    suspend fun login(request: UserLoginRequest): UserLoginResult {
        return ApiClient.send("/api/user/login", request, object : TypeReference<ApiResult<UserLoginResult>>() {})
    }

    /**
     * A non-null token is sent in place of the stored one, while null falls back to
     * CloudUser.getToken().
     */
    suspend fun logout(request: UserLogoutRequest, token: String?): UserLogoutResult {
        return ApiClient.send("/api/user/logout", request, object : TypeReference<ApiResult<UserLogoutResult>>() {}, token)
    }

    suspend fun delete(request: UserDeleteRequest): UserDeleteResult {
        return ApiClient.send("/api/user/delete", request, object : TypeReference<ApiResult<UserDeleteResult>>() {})
    }

    suspend fun thirdLogin(request: ThirdLoginRequest): ThirdLoginResult {
        return ApiClient.send("/api/third-auth/login", request, object : TypeReference<ApiResult<ThirdLoginResult>>() {})
    }
}
