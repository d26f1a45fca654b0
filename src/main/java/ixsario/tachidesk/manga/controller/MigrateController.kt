/*
 * Exposes Javalin handlers for migration: general info, the source list, one source's manga list
 * chosen by the sourceId query parameter, and a migrate action. Each handler hands the work to
 * Migrate and writes the result as JSON.
 */
package ixsario.tachidesk.manga.controller

import io.javalin.http.Context
import io.javalin.http.HttpCode
import io.javalin.plugin.openapi.dsl.OpenApiDocumentation
import io.javalin.plugin.openapi.dsl.documented
import kotlinx.serialization.json.Json
import mu.KotlinLogging
import org.kodein.di.DI
import org.kodein.di.conf.global
import org.kodein.di.instance
import ixsario.tachidesk.manga.impl.Migrate
import ixsario.tachidesk.server.JavalinSetup
import ixsario.tachidesk.server.util.handler
import ixsario.tachidesk.server.util.queryParam

object MigrateController {
    /**
     * Resolved from the global Kodein container, so a Json binding must be registered before
     * migrate decodes a body.
     */
    private val json: Json by DI.global.instance()
    private val logger = KotlinLogging.logger {}

    /**
     * return migration info
     */
    val info = documented(
        OpenApiDocumentation(),
    ) { ctx: Context ->
        ctx.json(Migrate.info())
    }

    /**
     * return source list
     */
    val sourceList = documented(
        OpenApiDocumentation(),
    ) { ctx: Context ->
        ctx.json(Migrate.sourceList())
    }

    /**
     * return source manga list
     */
    val mangaList = handler(
        queryParam<String>("sourceId"),
        behaviorOf = { ctx: Context, sourceId: String ->
            ctx.json(Migrate.mangaList(sourceId))
        },
        withResults = {
            httpCode(HttpCode.OK)
        },
    )

    /**
     * Migrate Manga
     */
    val migrate = documented(
        OpenApiDocumentation(),
    ) { ctx: Context ->
        val input = json.decodeFromString(Migrate.MigrateRequest.serializer(), ctx.body())
        // The body has already been decoded here, so a malformed request throws before it is
        // logged or migrated.
        logger.info("migrate: $input")
        // Javalin sends the response only when the future wrapping Migrate.migrate completes.
        ctx.future(JavalinSetup.future { Migrate.migrate(input) })
    }
}
