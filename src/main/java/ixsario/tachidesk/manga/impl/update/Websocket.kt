package ixsario.tachidesk.manga.impl.update

import io.javalin.websocket.WsContext
import io.javalin.websocket.WsMessageContext
import java.util.concurrent.ConcurrentHashMap

/** A socket endpoint that keeps its clients and sends each of them the values it is given. */
abstract class Websocket<T> {
    val clients = ConcurrentHashMap<String, WsContext>()

    open fun addClient(ctx: WsContext) {
        clients[ctx.sessionId] = ctx
        notifyClient(ctx, null)
    }

    open fun removeClient(ctx: WsContext) {
        clients.remove(ctx.sessionId)
    }

    fun notifyAllClients(value: T) {
        clients.values.forEach { notifyClient(it, value) }
    }

    abstract fun notifyClient(ctx: WsContext, value: T?)

    abstract fun handleRequest(ctx: WsMessageContext)
}
