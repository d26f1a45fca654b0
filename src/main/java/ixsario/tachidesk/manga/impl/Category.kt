/*
 * Works on category data inside database transactions: it renumbers the live categories and loads
 * the metas of many categories in one query.
 */
package ixsario.tachidesk.manga.impl

import ixsario.tachidesk.manga.model.table.CategoryMetaTable
import ixsario.tachidesk.manga.model.table.CategoryTable
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update

object Category {
    /** Numbers the live categories 1..n, keeping their current order. */
    fun normalizeCategories() {
        transaction {
            // Ordering by id after order breaks ties. With orders 0, 0, 5 on ids 3, 1, 2, the
            // result is id 1 → 1, id 3 → 2, id 2 → 3. Only rows whose order changes are updated,
            // and deleted rows keep their old order.
            CategoryTable.select { CategoryTable.isDelete eq false }
                .orderBy(CategoryTable.order to SortOrder.ASC, CategoryTable.id to SortOrder.ASC)
                .forEachIndexed { index, row ->
                    if (row[CategoryTable.order] != index + 1) {
                        CategoryTable.update({ CategoryTable.id eq row[CategoryTable.id] }) {
                            it[order] = index + 1
                        }
                    }
                }
        }
    }

    /** The metas of each given category, by category id; a category without metas is left out. */
    fun batchGetCategoryMetaMap(categoryIds: List<Int>): Map<Int, Map<String, String>> =
        transaction {
            // Groups rows by category id into key-value pairs; if a category has the same key
            // twice, toMap keeps the last row read.
            CategoryMetaTable.select { CategoryMetaTable.ref inList categoryIds }
                .groupBy({ it[CategoryMetaTable.ref].value }, { it[CategoryMetaTable.key] to it[CategoryMetaTable.value] })
                .mapValues { it.value.toMap() }
        }
}
