package ixsario.tachidesk.server.util

import io.javalin.http.Context
import io.javalin.http.HttpCode
import io.javalin.plugin.openapi.dsl.DocumentedHandler
import io.javalin.plugin.openapi.dsl.OpenApiDocumentation
import io.javalin.plugin.openapi.dsl.documented

/** A request parameter: its name and the type it is read as. */
class Param<T>(val name: String, val type: Class<T>)

inline fun <reified T> queryParam(name: String): Param<T> = Param(name, T::class.java)

/** Documents the answers a handler gives. */
class ResultsBuilder(private val documentation: OpenApiDocumentation) {
    fun httpCode(code: HttpCode) {
        documentation.result<Unit>(code.status.toString())
    }
}

/**
 * A documented handler that reads a required query parameter first: a call without it, or with a
 * value not of its type, is refused with 400.
 */
fun <P1> handler(
    param1: Param<P1>,
    behaviorOf: (Context, P1) -> Unit,
    withResults: ResultsBuilder.() -> Unit,
): DocumentedHandler {
    val documentation = OpenApiDocumentation().queryParam(param1.name, param1.type)
    ResultsBuilder(documentation).withResults()
    return documented(documentation) { ctx ->
        behaviorOf(ctx, ctx.queryParamAsClass(param1.name, param1.type).get())
    }
}
