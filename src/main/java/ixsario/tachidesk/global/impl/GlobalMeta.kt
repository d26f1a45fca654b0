/*
 * Stores global key-value settings in GlobalMetaTable, running each read or write in its own
 * transaction. The input classes are serializable request bodies.
 */
package ixsario.tachidesk.global.impl

import ixsario.tachidesk.global.model.table.GlobalMetaTable
import kotlinx.serialization.Serializable
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update

object GlobalMeta {
    @Serializable
    data class QueryMetaInput(val key: String? = null)

    @Serializable
    data class UpdateMetaInput(val key: String? = null, val value: String? = null)

    fun getValue(key: String): String? =
        transaction {
            GlobalMetaTable.select { GlobalMetaTable.key eq key }.firstOrNull()?.get(GlobalMetaTable.value)
        }

    fun modifyMeta(key: String, value: String) {
        transaction {
            val updated = GlobalMetaTable.update({ GlobalMetaTable.key eq key }) { it[GlobalMetaTable.value] = value }
            // No row had this key, so an insert follows; the unique index on key makes a
            // concurrent insert of the same key fail instead of creating a duplicate.
            if (updated == 0) {
                GlobalMetaTable.insert {
                    it[GlobalMetaTable.key] = key
                    it[GlobalMetaTable.value] = value
                }
            }
        }
    }
}
