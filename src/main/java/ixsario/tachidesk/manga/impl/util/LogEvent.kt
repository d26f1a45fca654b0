/*
 * Sends events out by encoding an EventContent to JSON and passing the text to NativeChannel under
 * the LOG_EVENT key.
 */
package ixsario.tachidesk.manga.impl.util

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.kodein.di.DI
import org.kodein.di.conf.global
import org.kodein.di.instance
import org.zaltenor.NativeChannel

object LogEvent {
    /**
     * Resolved through the global DI container, so a Json binding must be registered before the
     * first log call.
     */
    private val json: Json by DI.global.instance()

    fun log(
        event: String,
        params: Map<String, String>? = null,
    ) {
        val payload = EventContent(event, params)
        NativeChannel.call("LOG_EVENT", json.encodeToString(payload))
    }
}
