/*
 * Key-value metas per category; the rows are removed when their category is deleted.
 */
package ixsario.tachidesk.manga.model.table

import org.jetbrains.exposed.dao.id.IntIdTable
import org.jetbrains.exposed.sql.ReferenceOption

object CategoryMetaTable : IntIdTable() {
    val key = varchar("key", 256)
    val value = varchar("value", 4096)
    val ref = reference("category_ref", CategoryTable, ReferenceOption.CASCADE)
}
