/*
 * Key-value settings with creation and update times; unlike the synced tables it has no dirty or
 * commitId column.
 */
package ixsario.tachidesk.manga.model.table

import org.jetbrains.exposed.dao.id.IntIdTable

object SettingTable : IntIdTable() {
    val key = varchar("key", 256)
    val value = varchar("value", 8192)
    val createAt = long("create_at").default(0)
    val updateAt = long("update_at").default(0)
}
