/*
 * Serves one endpoint that returns PipStatus.pipStatus as JSON, read again on every request.
 */
package ixsario.tachidesk.manga.controller

import io.javalin.http.Context
import io.javalin.plugin.openapi.dsl.OpenApiDocumentation
import io.javalin.plugin.openapi.dsl.documented
import ixsario.tachidesk.manga.impl.PipStatus

object PipController {
    /**
     * return pip status
     */
    val ping = documented(
        OpenApiDocumentation(),
    ) { ctx: Context ->
        ctx.json(PipStatus.pipStatus)
    }
}
