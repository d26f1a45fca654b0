/*
 * User categories. isDelete soft-deletes a row, which normalizeCategories then skips, and dirty
 * with updateAt is set when a change must be synced.
 */
package ixsario.tachidesk.manga.model.table

import org.jetbrains.exposed.dao.id.IntIdTable

object CategoryTable : IntIdTable() {
    val name = varchar("name", 64)
    val order = integer("order").default(0)
    val isDefault = bool("is_default").default(false)
    val uuid = varchar("uuid", 64)
    val isDelete = bool("is_delete").default(false)
    val createAt = long("create_at").default(0)
    val updateAt = long("update_at").default(0)
    val dirty = bool("dirty").default(false)
    val commitId = long("commit_id").default(0)
}
