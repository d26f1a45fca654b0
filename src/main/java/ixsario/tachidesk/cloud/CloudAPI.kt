/*
 * Registers the cloud sync and user-account HTTP routes on Javalin, grouping them under "sync" and
 * "user" paths and binding each one to a handler in SyncController or CloudUserController.
 */
package ixsario.tachidesk.cloud

import io.javalin.apibuilder.ApiBuilder
import ixsario.tachidesk.cloud.controller.CloudUserController
import ixsario.tachidesk.cloud.controller.SyncController

object CloudAPI {
    /**
     * Must be called inside a Javalin routes block, because ApiBuilder adds routes to the builder
     * in scope; nested paths give routes such as "sync/enableSync" under any enclosing prefix.
     */
    fun defineEndpoints() {
        ApiBuilder.path("sync") {
            ApiBuilder.get("enableSync", SyncController.enableSync)
            ApiBuilder.get("disableSync", SyncController.disableSync)
            ApiBuilder.get("syncNow", SyncController.syncNow)
            ApiBuilder.get("syncNowIfEnable", SyncController.syncNowIfEnable)
            // Registers a WebSocket endpoint through a method reference, while the GET routes take
            // handler values.
            ApiBuilder.ws("ws", SyncController::syncWS)
        }

        ApiBuilder.path("user") {
            ApiBuilder.get("info", CloudUserController.info)
            // Every user action that changes account state uses POST.
            ApiBuilder.post("register", CloudUserController.register)
            ApiBuilder.post("login", CloudUserController.login)
            ApiBuilder.post("logout", CloudUserController.logout)
            ApiBuilder.post("delete", CloudUserController.delete)
            ApiBuilder.post("third-login", CloudUserController.thirdLogin)
        }
    }
}
