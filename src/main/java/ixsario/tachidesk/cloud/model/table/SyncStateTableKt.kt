package ixsario.tachidesk.cloud.model.table

import org.jetbrains.exposed.sql.ResultRow
import ixsario.tachidesk.cloud.model.dataclass.SyncStateDataClass

/**
 * Arguments are positional, so reordering SyncStateDataClass fields would silently swap same-typed
 * values like createAt.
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
