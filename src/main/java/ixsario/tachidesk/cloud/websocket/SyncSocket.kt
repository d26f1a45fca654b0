/*
 * Pushes Sync.status values to connected websocket clients. A collector coroutine broadcasts each
 * emitted status and runs only while at least one client is attached. A connect starts the
 * collector if none is active, and removing the last client cancels it. A client can also send
 * STATUS to get the current value.
 */
package ixsario.tachidesk.cloud.websocket

import io.javalin.websocket.WsContext
import io.javalin.websocket.WsMessageContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import mu.KotlinLogging
import ixsario.tachidesk.cloud.impl.Sync
import ixsario.tachidesk.manga.impl.update.Websocket

object SyncSocket : Websocket<SyncStatus>() {
    private val logger = KotlinLogging.logger { }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var job: Job? = null

    override fun notifyClient(
        ctx: WsContext,
        value: SyncStatus?,
    ) {
        logger.info { "[SYNC]updateWS notifyClient" }
        // When no value is given, the current Sync.status value is sent instead.
        val status = value ?: Sync.status.value
        ctx.send(status)
    }

    override fun handleRequest(ctx: WsMessageContext) {
        logger.info { "[SYNC]updateWS onMessage ${ctx.message()} from ${ctx.sessionId}" }
        if (ctx.message() == "STATUS") {
            notifyClient(ctx, Sync.status.value)
        } else {
            ctx.send(
                """
                Invalid command.
                Supported commands are:
                    - STATUS
                       sends the current update status
                
                """.trimIndent(),
            )
        }
    }

    @Synchronized
    override fun addClient(ctx: WsContext) {
        logger.info { "[SYNC]updateWS onConnect ${ctx.sessionId}" }
        super.addClient(ctx)
        // Both methods are synchronized, so concurrent connects cannot start two collectors for
        // the shared job.
        if (job?.isActive != true) {
            job = start()
        }
    }

    @Synchronized
    override fun removeClient(ctx: WsContext) {
        logger.info { "[SYNC]updateWS onClose ${ctx.sessionId}" }
        super.removeClient(ctx)
        // The collector is cancelled only when no clients remain, and the next addClient starts a
        // new one.
        if (clients.isEmpty()) {
            job?.cancel()
            job = null
        }
    }

    /**
     * The SupervisorJob keeps a failed collector from cancelling the shared scope.
     */
    fun start(): Job =
        Sync.status
            .onEach {
                logger.info { "[SYNC]notify listener state=${it.state} message=${it.message}" }
                notifyAllClients(it)
            }.launchIn(scope)
}
