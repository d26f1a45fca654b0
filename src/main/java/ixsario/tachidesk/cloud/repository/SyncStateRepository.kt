/*
 * Keeps one sync-state row under the fixed id STATE_ID, holding the account email, an enabled
 * flag, timestamps, lastSyncTime and maxCommitId. enableSync either re-enables that row or
 * replaces it. disableSync and update only change an existing row, so they affect nothing until
 * enableSync has inserted it.
 */
package ixsario.tachidesk.cloud.repository

import mu.KotlinLogging

import org.jetbrains.exposed.sql.deleteAll
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.update
import org.jetbrains.exposed.sql.transactions.transaction

import ixsario.tachidesk.cloud.model.dataclass.SyncStateDataClass
import ixsario.tachidesk.cloud.model.table.SyncStateTable
import ixsario.tachidesk.cloud.model.table.toDataClass

object SyncStateRepository {
    private val logger = KotlinLogging.logger {}
    private const val STATE_ID = 0

    fun queryState(): SyncStateDataClass? {
        return transaction {
            SyncStateTable.select { (SyncStateTable.id eq STATE_ID) }.firstOrNull()?.let {
                SyncStateTable.toDataClass(it)
            }
        }
    }

    fun enableSync(email: String) {
        logger.info { "enableSync, email=" + email }
        transaction {
            // With no row, oldEmail is null, which never equals the given email, so the replace
            // branch runs.
            val record = SyncStateTable.select { SyncStateTable.id eq STATE_ID }.firstOrNull()
            val oldEmail = record?.get(SyncStateTable.email)
            if (oldEmail == email) {
                SyncStateTable.update({ SyncStateTable.id eq STATE_ID }) {
                    it[SyncStateTable.updateAt] =  System.currentTimeMillis()
                    it[SyncStateTable.enable] = true
                }
            } else {
                val t = System.currentTimeMillis()
                // Clearing the table before the insert avoids a duplicate STATE_ID. It also drops
                // any lastSyncTime and maxCommitId stored for the previous email.
                SyncStateTable.deleteAll()
                SyncStateTable.insert {
                    it[SyncStateTable.id] = STATE_ID
                    it[SyncStateTable.createAt] = t
                    it[SyncStateTable.updateAt] = t
                    it[SyncStateTable.email] = email
                    it[SyncStateTable.enable] = true
                }
            }
        }
    }

    /**
     * The email is only logged. The update matches on STATE_ID whatever the email is.
     */
    fun disableSync(email: String) {
        logger.info { "disableSync, email=" + email }
        transaction {
            SyncStateTable.update({ SyncStateTable.id eq STATE_ID }) {
                it[SyncStateTable.updateAt] =  System.currentTimeMillis()
                it[SyncStateTable.enable] = false
            }
        }
    }

    /**
     * A null argument leaves its column untouched, while updateAt is always refreshed. For
     * example, update(maxCommitId = 42) changes only maxCommitId and updateAt.
     */
    fun update(lastSyncTime: Long? = null, maxCommitId: Long? = null) {
        transaction {
            SyncStateTable.update({ SyncStateTable.id eq STATE_ID }) {
                it[SyncStateTable.updateAt] =  System.currentTimeMillis()
                if (lastSyncTime != null) {
                    it[SyncStateTable.lastSyncTime] = lastSyncTime
                }
                if (maxCommitId != null) {
                    it[SyncStateTable.maxCommitId] = maxCommitId
                }
            }
        }
    }
}
