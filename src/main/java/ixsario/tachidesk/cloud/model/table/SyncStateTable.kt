/*
 * Defines the stored sync-state table and converts a row into SyncStateDataClass. The isDelete
 * flag is stored here but not carried into the data class.
 */
package ixsario.tachidesk.cloud.model.table

import ixsario.tachidesk.cloud.model.dataclass.SyncStateDataClass
import org.jetbrains.exposed.dao.id.IntIdTable
import org.jetbrains.exposed.sql.ResultRow

object SyncStateTable : IntIdTable() {
    val createAt = long("create_at").default(0)

    val updateAt = long("update_at").default(0)

    val isDelete = bool("is_delete").default(false)

    val email = varchar("email", 256)

    val enable = bool("enable").default(false)

    val maxCommitId = long("max_commit_id").default(0)

    val lastSyncTime = long("last_sync_time").default(0)

    val interval = integer("interval").nullable()
}

/**
 * Arguments are positional, so their order must match SyncStateDataClass's constructor; interval
 * stays null when the column is unset.
 */
fun SyncStateTable.toDataClass(entry: ResultRow): SyncStateDataClass =
    SyncStateDataClass(
        entry[createAt],
        entry[updateAt],
        entry[email],
        entry[enable],
        entry[maxCommitId],
        entry[lastSyncTime],
        entry[interval],
    )
