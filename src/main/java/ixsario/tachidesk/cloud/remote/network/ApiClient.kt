/*
 * Posts JSON requests to the cloud API over one shared OkHttp client and reads each reply as an
 * ApiResult envelope. send resolves the token, logs the call, builds the request with
 * buildRequest, awaits the reply and parses it with the shared Jackson mapper. It returns the data
 * when the code is SUCCESS and throws ServerException otherwise. The base URL is state shared by
 * all calls and is changed through setHost.
 */
package ixsario.tachidesk.cloud.remote.network

import app.tachimanga.cloud.model.dto.CallerInfo
import app.tachimanga.cloud.model.response.ApiResult
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import eu.kanade.tachiyomi.network.awaitSuccess
import eu.kanade.tachiyomi.network.interceptor.EnableNativeNetInterceptor
import java.util.concurrent.TimeUnit
import mu.KotlinLogging
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ixsario.tachidesk.cloud.impl.CloudUser
import ixsario.tachidesk.cloud.model.exception.ServerException
import ixsario.tachidesk.manga.impl.AppInfo

object ApiClient {

    private val logger = KotlinLogging.logger {}

    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaTypeOrNull()

    /**
     * Nulls are left out of request JSON, objects with no properties serialize instead of failing,
     * and unknown reply fields are ignored.
     */
    private val jsonMapper = ObjectMapper().apply {
        setSerializationInclusion(JsonInclude.Include.NON_NULL)
        configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }

    private var host: String = "https://api.cloud.example"

    /**
     * Connect and read each time out after 30 seconds, while callTimeout caps the whole call at 2
     * minutes.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(2, TimeUnit.MINUTES)
        .addInterceptor(EnableNativeNetInterceptor())
        .build()

    fun setHost(targetHost: String) {
        logger.info { "setHost $host -> $targetHost" }
        host = targetHost
    }

    suspend fun <R> send(api: String, payload: Any, valueTypeRef: TypeReference<ApiResult<R>>, prevToken: String? = null, traceId: String? = null): R {
        val t = System.currentTimeMillis()
        // A non-null prevToken wins; with null, the stored token from CloudUser.getToken() is
        // used.
        val token = prevToken ?: CloudUser.getToken()
        // the push payload and account payloads are left out of the log
        if (api == "/api/sync/push" || isAccountApi(api)) {
            logger.info { "SEND: $api" }
        } else {
            logger.info { "SEND: $api, payload:$payload" }
        }

        val request = buildRequest(api, payload, token, traceId)
        val response = client.newCall(request).awaitSuccess()
        // use closes the response after the body is read, even when parsing or the code check
        // throws.
        response.use { res ->
            val responseBody = res.body?.string() ?: ""
            // the fetch response and account responses are left out of the log
            if (api == "/api/sync/fetch" || isAccountApi(api)) {
                logger.info { "RESP: $api, cost:${System.currentTimeMillis() - t}ms" }
            } else {
                logger.info { "RESP: $api, cost:${System.currentTimeMillis() - t}ms, response:$responseBody" }
            }
            val result = jsonMapper.readValue(responseBody, valueTypeRef)
            // Any code other than SUCCESS, null included, becomes a ServerException, and a null
            // code or message is passed on as an empty string.
            if (result.code != "SUCCESS") {
                throw ServerException(result.code ?: "", result.message ?: "")
            }
            return result.data
        }
    }

    private fun isAccountApi(api: String): Boolean {
        return api.startsWith("/api/user/") || api.startsWith("/api/third-auth/")
    }

    /**
     * The URL is host + api with no separator added, so a host ending in a slash gives a double
     * slash before paths such as /api/sync/state.
     */
    private fun buildRequest(api: String, payload: Any, token: String?, traceId: String?): Request {
        val json = jsonMapper.writeValueAsString(payload)
        val body = json.toRequestBody(JSON_MEDIA_TYPE)

        val builder = Request.Builder()
            .url(host + api)
            .post(body)

        // Headers are set only for non-null, non-empty values, so a missing token sends no X-TOKEN
        // header.
        if (!token.isNullOrEmpty()) {
            builder.header("X-TOKEN", token)
        }
        if (!traceId.isNullOrEmpty()) {
            builder.header("X-TRACE-ID", traceId)
        }
        return builder.build()
    }

    /**
     * Fills a CallerInfo from AppInfo. Null build, version, device id and bundle id become empty
     * strings, and the current time in milliseconds is stamped in.
     */
    fun buildCallerInfo(): CallerInfo {
        val callerInfo = CallerInfo()
        callerInfo.build = AppInfo.appBuild ?: ""
        callerInfo.version = AppInfo.appVersion ?: ""
        callerInfo.deviceId = AppInfo.deviceId ?: ""
        callerInfo.bundleId = AppInfo.bundleId ?: ""
        callerInfo.clientTimestamp = System.currentTimeMillis()
        callerInfo.locale = AppInfo.getLocale()
        return callerInfo
    }
}
