/*
 * Wraps the sync endpoints (state, fetch and push) as suspend calls. Each posts its request
 * through ApiClient.send and returns the unwrapped data of the ApiResult envelope. Each call
 * forwards a trace id, and ApiClient logs the push payload and the fetch response without their
 * bodies.
 */
package ixsario.tachidesk.cloud.remote.client

import app.tachimanga.cloud.model.request.SyncFetchRequest
import app.tachimanga.cloud.model.request.SyncGetStateRequest
import app.tachimanga.cloud.model.request.SyncPushRequest
import app.tachimanga.cloud.model.response.ApiResult
import app.tachimanga.cloud.model.response.SyncFetchResult
import app.tachimanga.cloud.model.response.SyncGetStateResult
import app.tachimanga.cloud.model.response.SyncPushResult
import com.fasterxml.jackson.core.type.TypeReference
import ixsario.tachidesk.cloud.remote.network.ApiClient

object SyncClient {

    suspend fun getState(request: SyncGetStateRequest, traceId: String): SyncGetStateResult {
        // traceId is passed by name, so prevToken keeps its null default and the token comes from
        // CloudUser.getToken().
        return ApiClient.send("/api/sync/state", request, object : TypeReference<ApiResult<SyncGetStateResult>>() {}, traceId = traceId)
    }

    suspend fun fetch(request: SyncFetchRequest, traceId: String): SyncFetchResult {
        return ApiClient.send("/api/sync/fetch", request, object : TypeReference<ApiResult<SyncFetchResult>>() {}, traceId = traceId)
    }

    suspend fun push(request: SyncPushRequest, traceId: String): SyncPushResult {
        return ApiClient.send("/api/sync/push", request, object : TypeReference<ApiResult<SyncPushResult>>() {}, traceId = traceId)
    }
}
