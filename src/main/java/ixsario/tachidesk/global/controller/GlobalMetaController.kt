/*
 * Decodes a JSON request body with the injected Json into GlobalMeta input types, then either
 * reads one stored value or updates it. When required fields are null, both handlers skip the
 * GlobalMeta call instead of returning an error.
 */
package ixsario.tachidesk.global.controller

import io.javalin.http.Context
import io.javalin.plugin.openapi.dsl.DocumentedHandler
import io.javalin.plugin.openapi.dsl.OpenApiDocumentation
import io.javalin.plugin.openapi.dsl.documented
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import mu.KotlinLogging
import org.kodein.di.DI
import org.kodein.di.conf.global
import org.kodein.di.instance
import ixsario.tachidesk.global.impl.GlobalMeta

object GlobalMetaController {
  /**
   * Resolved lazily from the global Kodein container.
   */
  private val json: Json by DI.global.instance()

  private val logger = KotlinLogging.logger {}

  val getMeta: DocumentedHandler =
      documented(
          OpenApiDocumentation(),
          { ctx: Context ->
            val body = ctx.body()
            val input: GlobalMeta.QueryMetaInput =
                with(json) {
                  decodeFromString(body)
                }
            logger.info { "getMeta: $input" }
            val ret = LinkedHashMap<String, Any?>()
            // The reply holds at most this one key, and a null key yields an empty JSON object.
            if (input.key != null) {
              ret.put(input.key, GlobalMeta.getValue(input.key))
            }
            ctx.json(ret)
          },
      )

  val modifyMeta: DocumentedHandler =
      documented(
          OpenApiDocumentation(),
          { ctx: Context ->
            val body = ctx.body()
            val input: GlobalMeta.UpdateMetaInput =
                with(json) {
                  decodeFromString(body)
                }
            logger.info { "modifyMeta: $input" }
            // A null key or value makes this a no-op, and neither branch writes a response body.
            if (input.key != null && input.value != null) {
              GlobalMeta.modifyMeta(input.key, input.value)
            }
          },
      )
}
