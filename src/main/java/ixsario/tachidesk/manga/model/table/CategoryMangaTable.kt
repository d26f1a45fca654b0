/*
 * Links categories to manga; deleting either side cascades and removes the link row.
 */
package ixsario.tachidesk.manga.model.table

import org.jetbrains.exposed.dao.id.IntIdTable
import org.jetbrains.exposed.sql.ReferenceOption

object CategoryMangaTable : IntIdTable() {
    val category = reference("category", CategoryTable, ReferenceOption.CASCADE)
    val manga = reference("manga", MangaTable, ReferenceOption.CASCADE)
}
