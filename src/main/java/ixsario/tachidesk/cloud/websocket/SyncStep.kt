/*
 * Named steps a sync can report, in their declared order.
 */
package ixsario.tachidesk.cloud.websocket

enum class SyncStep {
    DOWNLOAD,
    UPLOAD,
    DOWNLOAD_AGAIN,
}
