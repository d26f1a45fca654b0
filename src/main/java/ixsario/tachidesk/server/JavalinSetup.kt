package ixsario.tachidesk.server

import io.javalin.Javalin
import io.javalin.apibuilder.ApiBuilder.path
import io.javalin.http.HttpResponseException
import ixsario.tachidesk.cloud.CloudAPI
import ixsario.tachidesk.global.GlobalAPI
import ixsario.tachidesk.manga.MangaAPI
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.future.future
import mu.KotlinLogging

object JavalinSetup {
    private val logger = KotlinLogging.logger {}
    /**
     * SupervisorJob keeps one failing future from cancelling the scope or the other futures still
     * running.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun <T> future(block: suspend CoroutineScope.() -> T): CompletableFuture<T> = scope.future(block = block)

    fun javalinSetup(port: Int = ServerConfig.port): Javalin =
        Javalin.create()
            .routes {
                path("api/v1") {
                    CloudAPI.defineEndpoints()
                    GlobalAPI.defineEndpoints()
                    MangaAPI.defineEndpoints()
                }
            }
            .exception(Exception::class.java) { e, ctx ->
                // a refused call answers with an error status and the reason
                val cause = (e as? CompletionException)?.cause ?: e
                logger.error(cause) { "${ctx.method()} ${ctx.path()} failed" }
                ctx.status((cause as? HttpResponseException)?.status ?: 500)
                ctx.result(cause.message ?: cause.javaClass.simpleName)
            }
            .start("127.0.0.1", port)
}
