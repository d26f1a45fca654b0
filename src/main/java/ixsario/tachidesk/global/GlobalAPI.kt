/*
 * Registers the global HTTP routes under meta and echo and binds each path to a handler on the
 * meta or debug controller. Meta reads and writes go through POST, and the echo routes go through
 * GET.
 */
package ixsario.tachidesk.global

import io.javalin.apibuilder.ApiBuilder
import ixsario.tachidesk.global.controller.DebugController
import ixsario.tachidesk.global.controller.GlobalMetaController

object GlobalAPI {
    /**
     * Must run inside a Javalin routes block, because ApiBuilder calls outside one throw.
     */
    fun defineEndpoints() {
        ApiBuilder.path("meta") {
            ApiBuilder.post("get", GlobalMetaController.getMeta)
            ApiBuilder.post("modify", GlobalMetaController.modifyMeta)
        }

        ApiBuilder.path("echo") {
            ApiBuilder.get("redirect", DebugController.redirect)
            ApiBuilder.get("redirect2", DebugController.redirect2)
            ApiBuilder.get("setCookie", DebugController.setCookie)
            ApiBuilder.get("setCookie2", DebugController.setCookie2)
            ApiBuilder.get("sendGetRequest", DebugController.sendGetRequest)
        }
    }
}
