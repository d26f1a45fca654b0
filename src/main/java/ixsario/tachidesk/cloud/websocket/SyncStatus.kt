/*
 * Immutable snapshot of a sync's state, with optional step, message, counters and enable flags.
 */
package ixsario.tachidesk.cloud.websocket

data class SyncStatus(
    val state: String,
    val step: String? = null,
    val message: String? = null,
    val code: String? = null,
    val extraInfo: SyncExtraInfo? = null,
    val lastSyncAt: Long? = null,
    val counter: SyncCounter? = null,
    val enable: Boolean? = null,
    val enableBefore: Boolean? = null,
)
