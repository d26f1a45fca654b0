/*
 * Carries one sync-state record's timestamps, email, enable flag, commit cursor and optional
 * interval.
 */
package ixsario.tachidesk.cloud.model.dataclass

data class SyncStateDataClass(
    val createAt: Long,
    val updateAt: Long,

    val email: String,
    val enable: Boolean,
    val maxCommitId: Long,
    val lastSyncTime: Long,
    val interval: Int?,
)
