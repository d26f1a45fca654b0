/*
 * Enumerates four named states with no extra data or behavior.
 */
package ixsario.tachidesk.cloud.websocket

enum class SyncState {
    INIT,
    RUNNING,
    SUCCESS,
    FAIL,
}
