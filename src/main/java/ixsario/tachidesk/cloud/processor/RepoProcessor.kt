/*
 * Keeps RepoTable rows in step with remote sync commits, using the dirty flag to mark rows that
 * still need uploading. fetchChanges pages through dirty rows in ascending id order.
 * updateCommitId clears the flag once the server returns commit ids. applyChanges merges incoming
 * commits one transaction at a time, comparing commit ids and second-precision update times to
 * pick whether the remote or the local copy wins. A remote deletion of a repo also removes its
 * uninstalled extensions and marks installed ones obsolete.
 */
package ixsario.tachidesk.cloud.processor

import app.tachimanga.cloud.model.dto.SyncCommitDTO
import app.tachimanga.cloud.model.dto.SyncCommitResultDTO
import mu.KotlinLogging
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update
import ixsario.tachidesk.manga.model.table.ExtensionTable
import ixsario.tachidesk.manga.model.table.RepoTable
import ixsario.tachidesk.manga.model.table.toSyncData

class RepoProcessor : DataProcessor {

    private val logger = KotlinLogging.logger {}

    /**
     * Only live rows that are not yet dirty are flagged, so deleted repos are never queued for
     * upload by this call.
     */
    override fun markDirty() {
        transaction {
            RepoTable.update({
                (RepoTable.dirty eq false) and
                    (RepoTable.deleted eq false)
            }) {
                it[dirty] = true
            }
        }
    }

    /**
     * After this, the same-commit and full-sync skips in applyChange only match incoming commits
     * whose id is 0 or less.
     */
    override fun resetCommitId() {
        transaction {
            RepoTable.update({ RepoTable.commitId greater 0 }) {
                it[commitId] = 0
            }
        }
    }

    override fun applyChanges(commits: List<SyncCommitDTO>, fullSync: Boolean, notify: (Int) -> Unit) {
        commits.forEach { commit ->
            applyChange(commit, fullSync)
            // Progress is reported one unit per commit, after that commit's transaction has
            // finished.
            notify(1)
        }
    }

    private fun applyChange(commit: SyncCommitDTO, fullSync: Boolean) {
        val remote = commit.repo
        // Rows are matched by metaUrl, not by id, and each commit gets its own transaction.
        transaction {
            val local = RepoTable.select { RepoTable.metaUrl eq remote.metaUrl }.firstOrNull()
                .also { logger.info { "find repo for ${remote.metaUrl}, id=${it?.get(RepoTable.id)?.value}" } }
            if (local == null) {
                RepoTable.insert {
                    it[type] = remote.type
                    it[name] = remote.name
                    it[metaUrl] = remote.metaUrl
                    it[baseUrl] = remote.baseUrl
                    it[homepage] = remote.homepage
                    it[deleted] = remote.clientDeleted
                    // Remote times are in milliseconds and local columns in seconds, e.g.
                    // 1700000000123 becomes 1700000000; every comparison below divides the same
                    // way.
                    it[createAt] = remote.clientCreatedAt / 1000
                    it[updateAt] = remote.clientUpdatedAt / 1000
                    it[dirty] = false
                    it[commitId] = commit.commitId
                }
            } else {
                // An equal commit id means this commit is already reflected locally.
                if (local[RepoTable.commitId] == commit.commitId) {
                    logger.info { "same commit id, skip" }
                    return@transaction
                }
                // During a full sync, a local row that already holds a later commit keeps its
                // data.
                if (fullSync && local[RepoTable.commitId] > commit.commitId) {
                    logger.info { "full sync check, skip" }
                    return@transaction
                }
                // Same update time on a dirty row is treated as the echo of this row's own upload,
                // so only the flag and commit id are settled and the fields stay untouched.
                if (local[RepoTable.updateAt] == remote.clientUpdatedAt / 1000 && local[RepoTable.dirty]) {
                    RepoTable.update({ RepoTable.id eq local[RepoTable.id].value }) {
                        it[dirty] = false
                        it[commitId] = commit.commitId
                    }
                    return@transaction
                }
                // Local wins ties and newer times, e.g. local 1700000010 against remote 1700000005
                // keeps the local fields and commit id.
                if (local[RepoTable.updateAt] >= remote.clientUpdatedAt / 1000) {
                    logger.info { "local is newer" }
                    return@transaction
                }
                // metaUrl is not rewritten because it is the match key.
                RepoTable.update({ RepoTable.id eq local[RepoTable.id].value }) {
                    it[type] = remote.type
                    it[name] = remote.name
                    it[baseUrl] = remote.baseUrl
                    it[homepage] = remote.homepage
                    it[deleted] = remote.clientDeleted
                    it[updateAt] = remote.clientUpdatedAt / 1000
                    it[dirty] = false
                    it[commitId] = commit.commitId
                }
                // Cleanup runs only on the change from live to deleted, judged from the row as
                // read before the update.
                if (!local[RepoTable.deleted] && remote.clientDeleted) {
                    val repoId = local[RepoTable.id].value
                    ExtensionTable.deleteWhere { (ExtensionTable.repoId eq repoId) and (ExtensionTable.isInstalled eq false) }
                    ExtensionTable.update({ (ExtensionTable.repoId eq repoId) and (ExtensionTable.isInstalled eq true) }) {
                        it[isObsolete] = true
                    }
                }
            }
        }
    }

    override fun countChanges(): Long {
        return transaction {
            RepoTable.select { RepoTable.dirty eq true }.count()
        }
    }

    override fun fetchChanges(startId: Int, batchSize: Int): List<SyncCommitDTO> {
        return transaction {
            // Keyset paging: pass the last id of the previous batch as startId, e.g. startId 0
            // then the largest id returned.
            RepoTable.select {
                (RepoTable.dirty eq true) and (RepoTable.id greater startId)
            }.orderBy(RepoTable.id to SortOrder.ASC)
                .limit(batchSize)
                .map { RepoTable.toSyncData(it) }
        }
    }

    override fun updateCommitId(changes: Map<Int, SyncCommitDTO>, list: List<SyncCommitResultDTO>) {
        // safe update : if updateAt change, skip
        transaction {
            for (id in list) {
                // The uploaded update time is looked up by client data id; a result with no entry
                // yields null.
                val updateAt = changes[id.clientDataId]?.repo?.clientUpdatedAt
                val cond = if (updateAt != null) {
                    // If the row was changed after upload so updateAt differs, nothing matches and
                    // the row stays dirty for the next pass.
                    Op.build { (RepoTable.id eq id.clientDataId) and (RepoTable.updateAt eq updateAt / 1000) }
                } else {
                    // Without an uploaded record, the row is cleared by id alone.
                    Op.build { RepoTable.id eq id.clientDataId }
                }
                RepoTable.update({ cond }) {
                    it[dirty] = false
                    it[commitId] = id.commitId
                }
            }
        }
    }
}
