/*
 * Synchronises chapter reading state between the local ChapterTable and sync commits. The outbound
 * path starts with markDirty, which flags chapters to send. countChanges and fetchChanges then
 * page through dirty rows, and each fetched commit gets its manga's url and source. updateCommitId
 * clears the dirty flag once results come back. The inbound path, applyChanges, finds the manga by
 * url and source. It then stages an unknown chapter in ChapterSyncTable or reconciles a known one
 * by commit id and updateAt.
 */
package ixsario.tachidesk.cloud.processor

import app.tachimanga.cloud.model.dto.SyncCommitDTO
import app.tachimanga.cloud.model.dto.SyncCommitResultDTO
import app.tachimanga.cloud.model.dto.manga.ChapterDTO
import mu.KotlinLogging
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.or
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update
import ixsario.tachidesk.cloud.model.table.ChapterSyncTable
import ixsario.tachidesk.manga.model.table.ChapterTable
import ixsario.tachidesk.manga.model.table.MangaTable
import ixsario.tachidesk.manga.model.table.toSyncData
import kotlin.math.max

class ChapterProcessor : DataProcessor {

    private val logger = KotlinLogging.logger {}

    /**
     * A chapter is flagged only if it is not already dirty, carries some reading state (read,
     * bookmarked, a page above 0 or a read time above 0) and belongs to a dirty manga, so chapters
     * with no progress stay clean.
     */
    override fun markDirty() {
        transaction {
            ChapterTable.update({
                (ChapterTable.dirty eq false) and
                    (
                        (ChapterTable.isRead eq true) or
                            (ChapterTable.isBookmarked eq true) or
                            (ChapterTable.lastPageRead greater 0) or
                            (ChapterTable.lastReadAt greater 0)
                        ) and
                    (
                        ChapterTable.manga inSubQuery
                            MangaTable.slice(MangaTable.id).select { MangaTable.dirty eq true }
                        )
            }) {
                it[ChapterTable.dirty] = true
            }
        }
    }

    /**
     * After this, stored ids are 0, so the commit-id skips in applyChange fire only for incoming
     * ids of 0 or below and other commits fall through to the timestamp comparison.
     */
    override fun resetCommitId() {
        transaction {
            ChapterTable.update({
                (ChapterTable.commitId greater 0)
            }) {
                it[ChapterTable.commitId] = 0
            }
        }
    }

    /**
     * Commits are applied in list order, each in its own transaction, so an exception stops the
     * loop with earlier commits already stored. notify receives 1 per applied commit.
     */
    override fun applyChanges(
        commits: List<SyncCommitDTO>,
        fullSync: Boolean,
        notify: (c: Int) -> Unit
    ) {
        for (commit in commits) {
            applyChange(commit, fullSync)
            notify(1)
        }
    }

    private fun applyChange(commit: SyncCommitDTO, fullSync: Boolean) {
        val remote = commit.chapter
        transaction {
            // The manga is matched by url plus source reference, not by an id from the commit. If
            // none matches, the commit is dropped with only a warning.
            val mangaId = MangaTable.slice(MangaTable.id).select {
                (MangaTable.url eq remote.mangaUrl) and (MangaTable.sourceReference eq remote.mangaSource)
            }.map { it[MangaTable.id].value }.firstOrNull()

            logger.info { "find manga by url:${remote.mangaUrl} and source:${remote.mangaSource}, id=$mangaId" }

            if (mangaId == null) {
                logger.warn { "manga not found, url=${remote.url}" }
                return@transaction
            }

            val local = ChapterTable.select {
                (ChapterTable.url eq remote.url) and (ChapterTable.manga eq mangaId)
            }.firstOrNull()

            logger.info { "find chapter by url:${remote.url}, id=${local?.get(ChapterTable.id)?.value}" }

            if (local == null) {
                // With no matching local chapter, the remote state is staged in ChapterSyncTable
                // instead of ChapterTable, stored as not dirty under the commit's id.
                ChapterSyncTable.insert {
                    it[url] = remote.url
                    it[ChapterSyncTable.mangaId] = mangaId
                    it[name] = remote.name
                    it[isRead] = remote.read
                    it[isBookmarked] = remote.bookmark
                    it[lastPageRead] = remote.lastPageRead
                    it[lastReadAt] = remote.lastReadAt
                    it[createAt] = remote.clientCreatedAt
                    it[updateAt] = remote.clientUpdatedAt
                    it[dirty] = false
                    it[commitId] = commit.commitId
                }
            } else {
                // The checks run in this order: an equal commit id skips, a larger local id skips
                // during full sync, both updateAt values at 0 merges, and otherwise the larger
                // updateAt wins with ties kept local. For example, local 500 against remote 500
                // keeps local, while remote 501 overwrites it.
                val localCommitId = local[ChapterTable.commitId]
                if (localCommitId == commit.commitId) {
                    logger.info { "same commit id, skip" }
                    return@transaction
                }

                if (fullSync && localCommitId > commit.commitId) {
                    logger.info { "full sync check, skip" }
                    return@transaction
                }

                val localChapterId = local[ChapterTable.id].value
                if (local[ChapterTable.updateAt] == 0L && remote.clientUpdatedAt == 0L) {
                    mergeAndUpdate(localChapterId, local, remote, commit)
                    return@transaction
                }

                if (local[ChapterTable.updateAt] >= remote.clientUpdatedAt) {
                    logger.info { "local is newer" }
                    return@transaction
                }

                ChapterTable.update({ ChapterTable.id eq localChapterId }) {
                    it[isRead] = remote.read
                    it[isBookmarked] = remote.bookmark
                    it[lastPageRead] = remote.lastPageRead
                    it[lastReadAt] = remote.lastReadAt
                    it[updateAt] = remote.clientUpdatedAt
                    it[dirty] = false
                    it[commitId] = commit.commitId
                }
            }
        }
    }

    /**
     * Without timestamps to compare, fields merge one by one: flags are OR-ed and page and read
     * time take the max (local page 3 and remote 7 gives 7). Any difference stamps updateAt with
     * now and leaves the row dirty so the merged state is sent back. With no difference the row is
     * marked clean, and the commit id is always stored.
     */
    private fun mergeAndUpdate(localChapterId: Int, local: ResultRow, remote: ChapterDTO, commit: SyncCommitDTO) {
        val now = System.currentTimeMillis()
        var markDirty = false
        ChapterTable.update({ ChapterTable.id eq localChapterId }) {
            if (local[ChapterTable.isRead] != remote.read) {
                it[isRead] = local[ChapterTable.isRead] || remote.read // true false ==> true
                markDirty = true
            }
            if (local[ChapterTable.isBookmarked] != remote.bookmark) {
                it[isBookmarked] = local[ChapterTable.isBookmarked] || remote.bookmark // true false ==> true
                markDirty = true
            }
            if (local[ChapterTable.lastPageRead] != remote.lastPageRead) {
                it[lastPageRead] = max(local[ChapterTable.lastPageRead], remote.lastPageRead)
                markDirty = true
            }
            if (local[ChapterTable.lastReadAt] != remote.lastReadAt) {
                it[lastReadAt] = max(local[ChapterTable.lastReadAt], remote.lastReadAt)
                markDirty = true
            }
            if (markDirty) {
                it[updateAt] = now
            }
            it[dirty] = markDirty
            it[commitId] = commit.commitId
        }
    }

    override fun countChanges(): Long {
        return transaction {
            ChapterTable.select { ChapterTable.dirty eq true }.count()
        }
    }

    /**
     * startId is exclusive and rows come in ascending id order, so passing the largest id from one
     * page fetches the next page.
     */
    override fun fetchChanges(startId: Int, batchSize: Int): List<SyncCommitDTO> {
        val commits: List<SyncCommitDTO> = transaction {
            ChapterTable.select {
                (ChapterTable.dirty eq true) and (ChapterTable.id greater startId)
            }.orderBy(ChapterTable.id to SortOrder.ASC).limit(batchSize).map {
                ChapterTable.toSyncData(it)
            }
        }
        if (commits.isNotEmpty()) {
            val mangaIds = commits.map { it.chapter.mangaId }.toSet()
            // Manga url and source are loaded in one query for all distinct manga ids in the
            // batch. A chapter whose manga is missing keeps whatever toSyncData set.
            val mangaMap = transaction {
                MangaTable.slice(MangaTable.id, MangaTable.url, MangaTable.sourceReference)
                    .select { MangaTable.id inList mangaIds }
                    .associateBy { it[MangaTable.id].value }
            }

            commits.forEach {
                val manga = mangaMap[it.chapter.mangaId]
                if (manga != null) {
                    it.chapter.mangaUrl = manga[MangaTable.url]
                    it.chapter.mangaSource = manga[MangaTable.sourceReference]
                }
            }
        }
        return commits
    }

    /**
     * changes is looked up by each result's clientDataId, which is matched against the chapter id.
     */
    override fun updateCommitId(
        changes: Map<Int, SyncCommitDTO>,
        list: List<SyncCommitResultDTO>
    ) {
        transaction {
            list.forEach { result ->
                val updateAt = changes[result.clientDataId]?.chapter?.clientUpdatedAt
                // When the sent updateAt is known, the row is cleared only if updateAt is still
                // the same. A chapter edited after it was fetched therefore stays dirty for the
                // next round.
                val keyCondition = if (updateAt != null) {
                    Op.build { (ChapterTable.id eq result.clientDataId) and (ChapterTable.updateAt eq updateAt) }
                } else {
                    Op.build { ChapterTable.id eq result.clientDataId }
                }
                ChapterTable.update({ keyCondition }) {
                    it[ChapterTable.dirty] = false
                    it[ChapterTable.commitId] = result.commitId
                }
            }
        }
    }
}
