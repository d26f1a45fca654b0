/*
 * Exposes cloud user account actions as Javalin handlers. Every handler except info decodes the
 * request body with the shared Json instance into the matching CloudUser input type and logs the
 * action name. It then passes the CloudUser call to ctx.future, so the response completes
 * asynchronously. Decoding runs on the request thread before the future starts, so a malformed
 * body throws there, outside the future.
 */
package ixsario.tachidesk.cloud.controller

import io.javalin.http.Context
import io.javalin.plugin.openapi.dsl.OpenApiDocumentation
import io.javalin.plugin.openapi.dsl.documented
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import mu.KotlinLogging
import org.kodein.di.DI
import org.kodein.di.conf.global
import org.kodein.di.instance
import ixsario.tachidesk.cloud.impl.CloudUser
import ixsario.tachidesk.server.JavalinSetup.future

object CloudUserController {

    /**
     * Resolved lazily from the global DI container on first access, then shared by all handlers.
     */
    private val json: Json by DI.global.instance()

    private val logger = KotlinLogging.logger {}

    /**
     * Reads no request body and logs nothing; it only runs CloudUser.info inside the future.
     */
    val info = documented(
        OpenApiDocumentation()
    ) { ctx: Context ->
        ctx.future(
            future {
                CloudUser.info()
            }
        )
    }

    val register = documented(
        OpenApiDocumentation()
    ) { ctx: Context ->
        val body = ctx.body()
        val userRegisterInput: CloudUser.UserRegisterInput = json.decodeFromString(body)
        // Only the action name is logged, never the decoded input.
        logger.info { "register" }
        ctx.future(
            future {
                CloudUser.register(userRegisterInput)
            }
        )
    }

    val login = documented(
        OpenApiDocumentation()
    ) { ctx: Context ->
        val body = ctx.body()
        val userLoginInput: CloudUser.UserLoginInput = json.decodeFromString(body)
        logger.info { "login" }
        ctx.future(
            future {
                CloudUser.login(userLoginInput)
            }
        )
    }

    val logout = documented(
        OpenApiDocumentation()
    ) { ctx: Context ->
        val body = ctx.body()
        val userLogoutInput: CloudUser.UserLogoutInput = json.decodeFromString(body)
        logger.info { "logout" }
        ctx.future(
            future {
                CloudUser.logout(userLogoutInput)
            }
        )
    }

    val delete = documented(
        OpenApiDocumentation()
    ) { ctx: Context ->
        val body = ctx.body()
        val userDeleteInput: CloudUser.UserDeleteInput = json.decodeFromString(body)
        logger.info { "delete" }
        ctx.future(
            future {
                CloudUser.delete(userDeleteInput)
            }
        )
    }

    /**
     * Follows the same decode, log and future sequence as the other handlers, using
     * ThirdLoginInput.
     */
    val thirdLogin = documented(
        OpenApiDocumentation()
    ) { ctx: Context ->
        val body = ctx.body()
        val input: CloudUser.ThirdLoginInput = json.decodeFromString(body)
        logger.info { "thirdLogin" }
        ctx.future(
            future {
                CloudUser.thirdLogin(input)
            }
        )
    }
}
