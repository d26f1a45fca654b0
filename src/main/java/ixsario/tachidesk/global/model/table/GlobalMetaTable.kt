/*
 * Holds global metadata as key-value rows, one row per key.
 */
package ixsario.tachidesk.global.model.table

import org.jetbrains.exposed.dao.id.IntIdTable

object GlobalMetaTable : IntIdTable() {
    val key = varchar("key", 256).uniqueIndex()
    val value = varchar("value", 4096)
}
