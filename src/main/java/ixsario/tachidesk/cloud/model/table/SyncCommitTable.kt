package ixsario.tachidesk.cloud.model.table

import org.jetbrains.exposed.dao.id.IntIdTable

object SyncCommitTable : IntIdTable() {
    val serverId = long("server_id").default(0)

    val createAt = long("create_at").default(0)

    /**
     * Type names such as "TrackRecord" must fit in 16 characters.
     */
    val dataType = varchar("data_type", 16)

    val dataId = long("data_id").default(0)

    val content = text("content")
}
