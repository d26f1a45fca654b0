/*
 * Syncs reading-history rows between the local database and remote commits, one history row per
 * manga. Local edits are tracked with a dirty flag: markDirty flags live rows, fetchChanges pages
 * through dirty rows and swaps local manga and chapter ids for url and source, and updateCommitId
 * clears the flag and stores the server commit id once the upload is accepted. applyChanges goes
 * the other way, matching each remote commit to a local manga by url and source and then inserting
 * or merging by comparing commit ids and update timestamps. resetCommitId zeroes the stored commit
 * ids.
 */
package ixsario.tachidesk.cloud.processor

import app.tachimanga.cloud.model.dto.SyncCommitDTO
import app.tachimanga.cloud.model.dto.SyncCommitResultDTO
import kotlin.math.max
import mu.KotlinLogging
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update
import ixsario.tachidesk.cloud.model.table.ChapterSyncTable
import ixsario.tachidesk.manga.model.table.ChapterTable
import ixsario.tachidesk.manga.model.table.HistoryTable
import ixsario.tachidesk.manga.model.table.MangaTable
import ixsario.tachidesk.manga.model.table.toSyncData

class HistoryProcessor: DataProcessor {
    private val logger = KotlinLogging.logger {}

    /**
     * Only rows that are not deleted and not yet dirty are flagged, so the next fetchChanges pass
     * picks up every live history row.
     */
    override fun markDirty() {
        transaction {
            HistoryTable.update({
                (HistoryTable.dirty eq false) and (HistoryTable.isDelete eq false)
            }) {
                it[dirty] = true
            }
        }
    }

    /**
     * After this, the commit-id checks in applyChange no longer skip incoming commits that have
     * positive ids.
     */
    override fun resetCommitId() {
        transaction {
            HistoryTable.update({
                HistoryTable.commitId greater 0
            }) {
                it[commitId] = 0
            }
        }
    }

    /**
     * Each commit runs in its own transaction, and notify gets 1 after each one. If one commit
     * throws, the loop stops, and the commits applied before it stay stored.
     */
    override fun applyChanges(commits: List<SyncCommitDTO>, fullSync: Boolean, notify: (Int) -> Unit) {
        for (commit in commits) {
            applyChange(commit, fullSync)
            notify(1)
        }
    }

    private fun applyChange(commit: SyncCommitDTO, fullSync: Boolean) {
        val remote = commit.history
        transaction {
            // Remote history carries the manga url and source rather than a local id, so both must
            // match.
            val mangaId = MangaTable.slice(MangaTable.id).select {
                (MangaTable.url eq remote.mangaUrl) and (MangaTable.sourceReference eq remote.mangaSource)
            }.map { it[MangaTable.id].value }.firstOrNull()
            logger.info { "find manga by url:${remote.mangaUrl} and source:${remote.mangaSource}, id=${mangaId}" }
            if (mangaId == null) {
                logger.warn { "manga not found, url=${remote.mangaUrl}" }
                // This returns only from the transaction block, so applyChanges still calls notify
                // for this commit.
                return@transaction
            }

            val chapterId = ChapterTable.slice(ChapterTable.id).select {
                (ChapterTable.manga eq mangaId) and (ChapterTable.url eq remote.chapterUrl)
            }.map { it[ChapterTable.id].value }.firstOrNull()

            // chapter not present locally: fall back to the name kept in the sync table
            var chapterName: String? = null
            // chapterName is looked up only when the chapter row is missing, so it is stored as
            // null whenever chapterId resolves.
            if (chapterId == null) {
                chapterName = ChapterSyncTable.slice(ChapterSyncTable.name).select {
                    (ChapterSyncTable.mangaId eq mangaId) and (ChapterSyncTable.url eq remote.chapterUrl)
                }.map { it[ChapterSyncTable.name] }.firstOrNull()
            }

            // The lookup uses mangaId alone, so each manga keeps a single history row whatever
            // chapter was read.
            val local = HistoryTable.select { HistoryTable.mangaId eq mangaId }.firstOrNull()
            logger.info { "find history for mangaId=${mangaId} chapterId=${chapterId}, id=${local?.get(HistoryTable.id)?.value}" }

            if (local == null) {
                HistoryTable.insert {
                    it[HistoryTable.mangaId] = mangaId
                    // A value of 0 marks a chapter that has no local row.
                    it[lastChapterId] = chapterId ?: 0
                    it[lastChapterName] = chapterName
                    it[lastReadAt] = remote.lastReadAt
                    it[readDuration] = remote.readDuration ?: 0
                    it[isDelete] = remote.clientDeleted
                    it[createAt] = remote.clientCreatedAt
                    it[updateAt] = remote.clientUpdatedAt
                    it[dirty] = false
                    it[commitId] = commit.commitId
                }
            } else {
                // This commit was already applied to this row.
                if (local[HistoryTable.commitId] == commit.commitId) {
                    logger.info { "same commit id, skip" }
                    return@transaction
                }
                // In a full sync, a row that already holds a later commit id is kept as it is.
                if (fullSync && local[HistoryTable.commitId] > commit.commitId) {
                    logger.info { "full sync check, skip" }
                    return@transaction
                }
                // remote holds the same pending local change: only acknowledge the commit
                if (local[HistoryTable.updateAt] == remote.clientUpdatedAt && local[HistoryTable.dirty]) {
                    HistoryTable.update({
                        HistoryTable.id eq local[HistoryTable.id].value
                    }) {
                        it[dirty] = false
                        it[commitId] = commit.commitId
                    }
                    return@transaction
                }
                // If the timestamps are equal but the row is not dirty, the local row is also
                // kept. For example, local 1000 and remote 1000 reach this check and skip.
                if (local[HistoryTable.updateAt] >= remote.clientUpdatedAt) {
                    logger.info { "local is newer" }
                    return@transaction
                }
                HistoryTable.update({
                    HistoryTable.id eq local[HistoryTable.id].value
                }) {
                    it[lastChapterId] = chapterId ?: 0
                    it[lastChapterName] = chapterName
                    it[lastReadAt] = remote.lastReadAt
                    // The read duration never goes down. For example, remote 300 and local 500
                    // keep 500, and a null remote value counts as 0.
                    it[readDuration] = max(remote.readDuration ?: 0, local[HistoryTable.readDuration])
                    it[isDelete] = remote.clientDeleted
                    it[updateAt] = remote.clientUpdatedAt
                    it[dirty] = false
                    it[commitId] = commit.commitId
                }
            }
        }
    }

    override fun countChanges(): Long {
        return transaction {
            // Rows marked deleted but still dirty are counted too.
            HistoryTable.select { HistoryTable.dirty eq true }.count()
        }
    }

    override fun fetchChanges(startId: Int, batchSize: Int): List<SyncCommitDTO> {
        val commits: List<SyncCommitDTO> = transaction {
            // This is keyset paging. The caller passes the last id it saw as startId, and
            // ascending order with a limit yields the next batch.
            HistoryTable.select { (HistoryTable.dirty eq true) and (HistoryTable.id greater startId) }
                .orderBy(HistoryTable.id to SortOrder.ASC)
                .limit(batchSize)
                .map { HistoryTable.toSyncData(it) }
        }

        if (commits.isNotEmpty()) {
            // Manga and chapter details are fetched in one batch each, in transactions separate
            // from the read of the dirty rows.
            val mangaIds = commits.map { it.history.mangaId }.toSet()
            val mangaMap = transaction {
                MangaTable.slice(MangaTable.id, MangaTable.url, MangaTable.sourceReference)
                    .select { MangaTable.id inList mangaIds }
                    .associateBy { it[MangaTable.id].value }
            }

            val chapterIds = commits.map { it.history.chapterId }.toSet()
            val chapterMap = transaction {
                ChapterTable.slice(ChapterTable.id, ChapterTable.url)
                    .select { ChapterTable.id inList chapterIds }
                    .associate { it[ChapterTable.id].value to it[ChapterTable.url] }
            }

            commits.forEach { commit ->
                val manga = mangaMap[commit.history.mangaId]
                // A chapter id with no row, such as 0, gives an empty chapter url. A missing manga
                // leaves mangaUrl and mangaSource null.
                val chapterUrl = chapterMap[commit.history.chapterId]
                commit.history.apply {
                    mangaUrl = manga?.get(MangaTable.url)
                    mangaSource = manga?.get(MangaTable.sourceReference)
                    this.chapterUrl = chapterUrl ?: ""
                }
            }
        }

        return commits
    }

    /**
     * changes is keyed by the history row id, which the server echoes back as clientDataId.
     */
    override fun updateCommitId(changes: Map<Int, SyncCommitDTO>, list: List<SyncCommitResultDTO>) {
        transaction {
            list.forEach { result ->
                val dto = changes[result.clientDataId]
                val updateAt = dto?.history?.clientUpdatedAt
                // Requiring the uploaded updateAt means a row edited again after it was fetched
                // stays dirty and goes out in the next pass. Without a matching dto, the row is
                // matched by id alone.
                val condition = if (updateAt != null) {
                    Op.build { (HistoryTable.id eq result.clientDataId) and (HistoryTable.updateAt eq updateAt) }
                } else {
                    Op.build { HistoryTable.id eq result.clientDataId }
                }

                HistoryTable.update({ condition }) {
                    it[dirty] = false
                    it[commitId] = result.commitId
                }
            }
        }
    }
}
