/*
 * Serializable event name plus optional string parameters, encoded as JSON when logged.
 */
package ixsario.tachidesk.manga.impl.util

import kotlinx.serialization.Serializable

@Serializable
data class EventContent(
    val event: String,
    val params: Map<String, String>?,
)
