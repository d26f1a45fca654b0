/*
 * Registers the manga-side HTTP routes: the read-only migration queries and the migrate action
 * under migrate, plus a ping under pip. Each path is bound to a handler on its controller.
 */
package ixsario.tachidesk.manga

import io.javalin.apibuilder.ApiBuilder
import ixsario.tachidesk.manga.controller.MigrateController
import ixsario.tachidesk.manga.controller.PipController

object MangaAPI {
    /**
     * Must run inside a Javalin routes block, because ApiBuilder calls outside one throw.
     */
    fun defineEndpoints() {
        ApiBuilder.path("migrate") {
            ApiBuilder.get("info", MigrateController.info)
            ApiBuilder.get("sourceList", MigrateController.sourceList)
            ApiBuilder.get("mangaList", MigrateController.mangaList)
            ApiBuilder.post("migrate", MigrateController.migrate)
        }

        ApiBuilder.path("pip") {
            ApiBuilder.get("ping", PipController.ping)
        }
    }
}
