/*
 * Exposes sync operations as Javalin HTTP handlers and a WebSocket setup. The enable, disable and
 * sync-now handlers wrap a call to Sync in a future and pass it to ctx.future, so each response is
 * tied to that call's completion. The if-enabled variant instead calls Sync.syncNowIfPossible
 * directly and replies with a flag. syncWS ties the socket lifecycle to SyncSocket.
 */
package ixsario.tachidesk.cloud.controller

import io.javalin.plugin.openapi.dsl.OpenApiDocumentation
import io.javalin.plugin.openapi.dsl.documented
import io.javalin.websocket.WsConfig
import kotlinx.serialization.json.Json
import mu.KotlinLogging
import org.kodein.di.DI
import org.kodein.di.conf.global
import org.kodein.di.instance
import ixsario.tachidesk.cloud.impl.Sync
import ixsario.tachidesk.cloud.websocket.SyncSocket
import ixsario.tachidesk.server.JavalinSetup.future

object SyncController {
    private val json: Json by DI.global.instance()
    private val logger = KotlinLogging.logger { }

    val enableSync =
        documented(
            OpenApiDocumentation(),
        ) { ctx ->
            ctx.future(future { Sync.enableSync() })
        }

    val disableSync =
        documented(
            OpenApiDocumentation(),
        ) { ctx ->
            ctx.future(future { Sync.disableSync() })
        }

    val syncNow =
        documented(
            OpenApiDocumentation(),
        ) { ctx ->
            ctx.future(future { Sync.syncNow() })
        }

    // Answers with whether a sync could be started right now
    val syncNowIfEnable =
        documented(
            OpenApiDocumentation(),
        ) { ctx ->
            if (Sync.syncNowIfPossible()) {
                // The body is a JSON object whose single key, result, holds the boolean from
                // Sync.syncNowIfPossible.
                ctx.json(mapOf("result" to true))
            } else {
                ctx.json(mapOf("result" to false))
            }
        }

    /**
     * Sessions are added to SyncSocket on connect and removed on close; messages received in
     * between go to SyncSocket.handleRequest.
     */
    fun syncWS(ws: WsConfig) {
        ws.onConnect { ctx ->
            SyncSocket.addClient(ctx)
        }
        ws.onMessage { ctx ->
            SyncSocket.handleRequest(ctx)
        }
        ws.onClose { ctx ->
            SyncSocket.removeClient(ctx)
        }
    }
}
