/*
 * Enumerates sync failure codes, each paired with the default message that SyncException falls
 * back to.
 */
package ixsario.tachidesk.cloud.model.exception

enum class SyncCode(val message: String) {
    TimeGapException("TimeGapException"),
    SyncNotEnable("Sync is not enable"),
    LoginRequired("Login required"),
    AlreadyEnable("Already enable"),
    DisableInProgress("Disable in progress"),
    EnableInProgress("Enable in progress"),
}
