/*
 * Syncs installed extensions with a cloud sync service through the DataProcessor contract. On the
 * outgoing side, markDirty flags rows, countChanges and fetchChanges page the flagged rows out in
 * id order, and updateCommitId clears the flags and stores the server's commit id once results
 * come back. On the incoming side, applyChanges maps each commit's repo meta URL to a local repo
 * id and refreshes the extension list when needed, then installs or uninstalls each extension to
 * match. Repos are identified by meta URL, not local id, in both directions.
 */
package ixsario.tachidesk.cloud.processor

import app.tachimanga.cloud.model.dto.SyncCommitDTO
import app.tachimanga.cloud.model.dto.SyncCommitResultDTO
import kotlinx.coroutines.runBlocking
import mu.KotlinLogging
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.greater
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update
import ixsario.tachidesk.manga.impl.extension.Extension
import ixsario.tachidesk.manga.impl.extension.ExtensionsList
import ixsario.tachidesk.manga.model.table.ExtensionTable
import ixsario.tachidesk.manga.model.table.RepoTable
import ixsario.tachidesk.manga.model.table.toSyncData

class ExtensionProcessor : DataProcessor {

    private val logger = KotlinLogging.logger {}

    override fun markDirty() {
        transaction {
            // Only installed, not-yet-dirty rows with a repoId above 0 are flagged, so rows
            // already queued are left untouched.
            ExtensionTable.update({
                (ExtensionTable.isInstalled eq true) and (ExtensionTable.dirty eq false) and (ExtensionTable.repoId greater  0)
            }) {
                it[dirty] = true
            }
        }
    }

    override fun resetCommitId() {
        transaction {
            // Sets every stored commit id back to 0; rows already at 0 are filtered out of the
            // update.
            ExtensionTable.update({
                ExtensionTable.commitId greater 0
            }) {
                it[commitId] = 0L
            }
        }
    }

    override fun applyChanges(commits: List<SyncCommitDTO>, fullSync: Boolean, notify: (Int) -> Unit) {
        // The repo lookup is built once per call, so applyChange needs no per-commit repo query;
        // if two repos share a meta URL, associate keeps the last one.
        val repoMap: Map<String, Int> = transaction {
            RepoTable.slice(RepoTable.metaUrl, RepoTable.id).selectAll().associate {
                it[RepoTable.metaUrl] to it[RepoTable.id].value
            }
        }
        val anyInstalled = commits.any { it.extension.isInstalled }
        // The catalogue refresh runs once, and only if some commit wants an extension installed.
        // If it fails, the error is logged and the commits are still applied against the current
        // rows.
        if (anyInstalled) {
            try {
                runBlocking { ExtensionsList.fetchAndUpdateAllExtensions() }
            } catch (e: Exception) {
                logger.error(e) { "fetchAndUpdateAllExtensions error:" }
            }
        }
        for (commit in commits) {
            applyChange(commit, repoMap)
            // Progress is reported once per commit, even when applyChange returns early, so the
            // total always equals commits.size.
            notify(1)
        }
    }

    private fun applyChange(commit: SyncCommitDTO, repoMap : Map<String, Int>) {
        logger.info { "find extension for pkgName=${commit.extension.pkgName} metaUrl=${commit.extension.repoMetaUrl}" }
        // A commit is skipped, with no state changed, when its meta URL is unknown locally or its
        // pkgName is missing from that repo.
        val repoId = repoMap[commit.extension.repoMetaUrl]
        if (repoId == null) {
            logger.error { "cannot find repoId for ${commit.extension.repoMetaUrl}" }
            return
        }
        val extensionData = transaction {
            ExtensionTable.select {
                (ExtensionTable.pkgName eq commit.extension.pkgName) and
                        (ExtensionTable.repoId eq repoId)
            }.firstOrNull()
        }
        if (extensionData == null) {
            logger.info { "cannot find extension" }
            return
        }
        val extensionId = extensionData[ExtensionTable.id].value
        // extensionData is read before any install or uninstall, so the check at the end uses the
        // old state. For example, if the row is not installed and the commit says installed, the
        // install is attempted but the row's dirty flag and commitId stay as they were.
        if (extensionData[ExtensionTable.isInstalled] && !commit.extension.isInstalled) {
            try {
                Extension.uninstallExtensionById(extensionId, true, false)
            } catch (e: Exception) {
                logger.error(e) { "uninstallExtensionById error, id=$extensionId" }
            }
        }
        if (!extensionData[ExtensionTable.isInstalled] && commit.extension.isInstalled) {
            try {
                runBlocking { Extension.installExtension(extensionId, false) }
            } catch (e: Exception) {
                logger.error(e) { "installExtension error, id=$extensionId" }
            }
        }
        // The row is marked clean with the incoming commitId only when local and remote already
        // agreed and the row was dirty.
        if (extensionData[ExtensionTable.isInstalled] == commit.extension.isInstalled &&
            extensionData[ExtensionTable.dirty] == true) {
            transaction {
                ExtensionTable.update({ ExtensionTable.id eq extensionId}) {
                    it[dirty] = false
                    it[commitId] = commit.commitId
                }
            }
        }
    }

    override fun countChanges(): Long {
        return transaction {
            ExtensionTable.select { ExtensionTable.dirty eq true }.count()
        }
    }

    override fun fetchChanges(startId: Int, batchSize: Int): List<SyncCommitDTO> {
        return transaction {
            // Keyset paging: the caller passes the last returned id as startId to fetch the next
            // batch.
            val query = ExtensionTable.select { (ExtensionTable.dirty eq true) and (ExtensionTable.id greater startId) }
            val list = query.orderBy(ExtensionTable.id to SortOrder.ASC)
                .limit(batchSize)
                .map { Pair(ExtensionTable.toSyncData(it), it[ExtensionTable.repoId]) }
            if (list.isNotEmpty()) {
                val repoMap: Map<Int, String> = transaction {
                    RepoTable.slice(RepoTable.metaUrl, RepoTable.id).selectAll().associate {
                        it[RepoTable.id].value to it[RepoTable.metaUrl]
                    }
                }
                // Rows whose repoId has no repo row are dropped, so a batch can be shorter than
                // batchSize while more rows remain.
                list.mapNotNull { pair ->
                    val metaUrl = repoMap[pair.second]
                    if (metaUrl != null) {
                        pair.first.extension.repoMetaUrl = metaUrl
                        return@mapNotNull pair.first
                    }
                    null
                }
            } else {
                emptyList()
            }
        }
    }

    override fun updateCommitId(changes: Map<Int, SyncCommitDTO>, list: List<SyncCommitResultDTO>) {
        transaction {
            for (result in list) {
                val updateAt = changes[result.clientDataId]?.extension?.clientUpdatedAt
                // When the change's clientUpdatedAt is known, the row is cleared only if its
                // updateAt still matches. An edit made after fetching therefore stays dirty for
                // the next round.
                val condition = if (updateAt != null) {
                    (ExtensionTable.id eq result.clientDataId) and (ExtensionTable.updateAt eq updateAt)
                } else {
                    (ExtensionTable.id eq result.clientDataId)
                }
                ExtensionTable.update({ condition
                }) {
                    it[dirty] = false
                    it[commitId] = result.commitId
                }
            }
        }
    }
}
