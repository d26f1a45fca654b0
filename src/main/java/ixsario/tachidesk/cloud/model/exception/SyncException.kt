/*
 * A runtime exception carrying a SyncCode and optional extra info, whose message defaults to the
 * code's message.
 */
package ixsario.tachidesk.cloud.model.exception

import ixsario.tachidesk.cloud.websocket.SyncExtraInfo

class SyncException(
    val code: SyncCode,
    message: String? = null,
    val extra: SyncExtraInfo? = null,
) : RuntimeException(message ?: code.message)
