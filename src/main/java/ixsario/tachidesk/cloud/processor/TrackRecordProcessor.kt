/*
 * Keeps manga tracking records in step between the local database and remote sync commits.
 * Outgoing, rows are flagged dirty (markDirty adds those of dirty manga), counted, fetched in
 * id-ordered batches with their manga url and source filled in, and cleared by updateCommitId once
 * the server assigns commit ids. Incoming commits run one transaction each: the manga is found by
 * url and source, the record by manga id and syncId, and the record is then inserted, skipped,
 * overwritten or merged according to commit ids and update timestamps. resetCommitId zeroes stored
 * commit ids, which changes the outcome of the full-sync commit id comparison in applyChange.
 */
package ixsario.tachidesk.cloud.processor

import app.tachimanga.cloud.model.dto.SyncCommitDTO
import app.tachimanga.cloud.model.dto.SyncCommitResultDTO
import app.tachimanga.cloud.model.dto.manga.TrackRecordDTO
import mu.KotlinLogging
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update
import ixsario.tachidesk.manga.model.table.MangaTable
import ixsario.tachidesk.manga.model.table.TrackRecordTable
import ixsario.tachidesk.manga.model.table.toSyncData
import kotlin.math.max

/**
 * Sync processor for TrackRecordTable; it keeps no state of its own besides the logger, so all
 * coordination goes through the dirty, commitId and updateAt columns.
 */
class TrackRecordProcessor : DataProcessor {
    private val logger = KotlinLogging.logger {}

    /**
     * Flags every live, still-clean record whose manga is dirty, so it is uploaded with that
     * manga; records marked deleted are left untouched.
     */
    override fun markDirty() {
        transaction {
            TrackRecordTable.update(
                where = {
                    (TrackRecordTable.dirty eq false) and (TrackRecordTable.isDelete eq false) and
                            (TrackRecordTable.mangaId inSubQuery
                                            MangaTable.slice(MangaTable.id)
                                                .select { MangaTable.dirty eq true })
                }
            ) {
                it[dirty] = true
            }
        }
    }

    /**
     * Zeroes every positive commitId, so later same-commit and full-sync checks compare remote
     * commits against 0.
     */
    override fun resetCommitId() {
        transaction {
            TrackRecordTable.update(
                where = { TrackRecordTable.commitId greater 0 }
            ) {
                it[commitId] = 0
            }
        }
    }

    override fun applyChanges(
        commits: List<SyncCommitDTO>, fullSync: Boolean, notify: (changeCount: Int) -> Unit
    ) {
        commits.forEach { commit ->
            applyChange(commit, fullSync)
            // Progress is reported once per commit, including commits that were skipped or whose
            // manga was not found.
            notify(1)
        }
    }

    private fun applyChange(commit: SyncCommitDTO, fullSync: Boolean) {
        val remote = commit.trackRecord
        transaction {
            // The manga is matched on url plus sourceReference, because remote commits carry no
            // local id; if several rows match, the first one returned is used.
            val mangaId = MangaTable.slice(MangaTable.id)
                .select {
                    MangaTable.url.eq(remote.mangaUrl) and
                            MangaTable.sourceReference.eq(remote.mangaSource)
                }
                .map { it[MangaTable.id].value }
                .firstOrNull()
            logger.info { "find manga by url:${remote.mangaUrl} and source:${remote.mangaSource}, id=${mangaId}" }
            // return@transaction only leaves the transaction lambda, so the commit is dropped with
            // a warning and nothing is written.
            if (mangaId == null) {
                logger.warn { "manga not found, url=${remote.mangaUrl}" }
                return@transaction
            }

            // A record is identified by the pair (mangaId, syncId), so one manga can hold one
            // record per syncId.
            val local = TrackRecordTable
                .select {
                    (TrackRecordTable.mangaId eq mangaId) and
                            (TrackRecordTable.syncId eq remote.syncId.toInt())
                }
                .firstOrNull()

            logger.info { "find track record for mangaId=${mangaId} syncId=${remote.syncId}, id=${local?.get(TrackRecordTable.id)?.value}" }

            if (local == null) {
                // A new row is stored clean and stamped with the commit id, so replaying the same
                // commit later hits the same-commit skip below.
                TrackRecordTable.insert {
                    it[TrackRecordTable.mangaId] = mangaId
                    it[syncId] = remote.syncId.toInt()
                    it[remoteId] = remote.remoteId.toInt()
                    it[libraryId] = remote.libraryId?.toInt()
                    it[title] = remote.title
                    // Passing through Float rounds to float precision, e.g. 12.3 is stored as
                    // 12.300000190734863; the merge comparisons below use the same conversion so
                    // such values still compare equal.
                    it[lastChapterRead] = remote.lastChapterRead.toFloat().toDouble()
                    it[totalChapters] = remote.totalChapters
                    it[status] = remote.status
                    it[score] = remote.score.toFloat().toDouble()
                    it[remoteUrl] = remote.remoteUrl
                    it[startDate] = remote.startDate
                    it[finishDate] = remote.finishDate
                    it[isDelete] = remote.clientDeleted
                    it[createAt] = remote.clientCreatedAt
                    it[updateAt] = remote.clientUpdatedAt
                    it[dirty] = false
                    it[commitId] = commit.commitId
                }
            } else {
                // Makes applying a commit idempotent: a row already carrying this commit id is
                // left as it is.
                if (local[TrackRecordTable.commitId] == commit.commitId) {
                    logger.info { "same commit id, skip" }
                    return@transaction
                }
                // if local commitId greater than remote commitId, skip applying the change
                if (fullSync && local[TrackRecordTable.commitId] > commit.commitId) {
                    logger.info { "full sync check, skip" }
                    return@transaction
                }

                // Both timestamps being 0 means neither side can win on time, so fields are merged
                // instead of one side overwriting the other.
                if (local[TrackRecordTable.updateAt] == 0L &&
                    remote.clientUpdatedAt != null &&
                    remote.clientUpdatedAt == 0L
                ) {
                    // neither side has an update time, merge field by field
                    mergeAndUpdate(local, remote, commit)
                    return@transaction
                }

                // Ties go to the local row, e.g. local 1000 and remote 1000 is skipped while
                // remote 1001 overwrites.
                if (local[TrackRecordTable.updateAt] >= remote.clientUpdatedAt) {
                    logger.info { "local is newer" }
                    return@transaction
                }

                // Remote wins outright; createAt is kept, and the row becomes clean with the new
                // commit id, so it is not uploaded again.
                TrackRecordTable.update(
                    where = {
                        TrackRecordTable.id eq local[TrackRecordTable.id].value
                    }
                ) {
                    it[remoteId] = remote.remoteId.toInt()
                    it[libraryId] = remote.libraryId?.toInt()
                    it[title] = remote.title
                    it[lastChapterRead] =
                        remote.lastChapterRead.toFloat().toDouble()
                    it[totalChapters] = remote.totalChapters
                    it[status] = remote.status
                    it[score] = remote.score.toFloat().toDouble()
                    it[remoteUrl] = remote.remoteUrl
                    it[startDate] = remote.startDate
                    it[finishDate] = remote.finishDate
                    it[isDelete] = remote.clientDeleted
                    it[updateAt] = remote.clientUpdatedAt
                    it[dirty] = false
                    it[commitId] = commit.commitId
                }
            }
        }
    }

    /**
     * Copies each differing field from remote, except lastChapterRead and totalChapters, which
     * keep the larger value. If anything differed, the row gets a fresh updateAt and stays dirty
     * so the merged result is sent back; e.g. local lastChapterRead 10 against remote 8 keeps 10
     * and sets dirty.
     */
    private fun mergeAndUpdate(local: ResultRow, remote: TrackRecordDTO, commit: SyncCommitDTO) {
        val localRecordId = local[TrackRecordTable.id].value
        // Read once, so the timestamp written reflects the single moment of the merge.
        val now = System.currentTimeMillis()
        var markDirty = false

        TrackRecordTable.update(
            where = {
                TrackRecordTable.id eq localRecordId
            }
        ) {
            // find differences
            if (local[TrackRecordTable.remoteId] != remote.remoteId.toInt()) {
                it[remoteId] = remote.remoteId.toInt()
                markDirty = true
            }
            if (local[TrackRecordTable.libraryId] != remote.libraryId?.toInt()) {
                it[libraryId] = remote.libraryId?.toInt()
                markDirty = true
            }
            if (local[TrackRecordTable.title] != remote.title) {
                it[title] = remote.title
                markDirty = true
            }
            // Reading progress never moves backwards during a merge.
            if (local[TrackRecordTable.lastChapterRead] != remote.lastChapterRead.toFloat().toDouble()) {
                it[lastChapterRead] = max(
                    local[TrackRecordTable.lastChapterRead],
                    remote.lastChapterRead.toFloat().toDouble()
                )
                markDirty = true
            }
            if (local[TrackRecordTable.totalChapters] != remote.totalChapters) {
                it[totalChapters] =
                    max(local[TrackRecordTable.totalChapters], remote.totalChapters)
                markDirty = true
            }
            if (local[TrackRecordTable.status] != remote.status) {
                it[status] = remote.status
                markDirty = true
            }
            if (local[TrackRecordTable.score] != remote.score.toFloat().toDouble()) {
                it[score] = remote.score.toFloat().toDouble()
                markDirty = true
            }
            if (local[TrackRecordTable.remoteUrl] != remote.remoteUrl) {
                it[remoteUrl] = remote.remoteUrl
                markDirty = true
            }
            if (local[TrackRecordTable.startDate] != remote.startDate) {
                it[startDate] = remote.startDate
                markDirty = true
            }
            if (local[TrackRecordTable.finishDate] != remote.finishDate) {
                it[finishDate] = remote.finishDate
                markDirty = true
            }
            if (local[TrackRecordTable.isDelete] != remote.clientDeleted) {
                it[isDelete] = remote.clientDeleted
                markDirty = true
            }
            // When nothing differed, updateAt stays 0 and the row is stored clean, so identical
            // records are not re-uploaded.
            if (markDirty) {
                it[updateAt] = now
            }

            it[dirty] = markDirty
            // The commit id is recorded even when nothing changed, so the same commit is skipped
            // next time.
            it[commitId] = commit.commitId
        }
    }

    /**
     * Counts every dirty row, deleted ones included, matching what fetchChanges will return.
     */
    override fun countChanges(): Long {
        return transaction {
            TrackRecordTable
                .select { TrackRecordTable.dirty eq true }
                .count()
        }
    }

    /**
     * Keyset paging: rows with id above startId, ascending, at most batchSize. The caller passes
     * the last returned id as the next startId, e.g. startId 0 then the highest id of that batch.
     */
    override fun fetchChanges(
        startId: Int, batchSize: Int
    ): List<SyncCommitDTO> {
        val dataList = transaction {
            TrackRecordTable
                .select { TrackRecordTable.dirty eq true and (TrackRecordTable.id.greater(startId)) }
                .orderBy(TrackRecordTable.id to SortOrder.ASC)
                .limit(batchSize)
                .map { TrackRecordTable.toSyncData(it) }
        }
        if (dataList.isNotEmpty()) {
            // Manga url and source are looked up in one separate query, because the receiving side
            // finds the manga by these rather than by local id.
            val mangaIds = dataList.map { it.trackRecord.mangaId }.toSet()
            val mangaMap = transaction {
                MangaTable
                    .slice(MangaTable.id, MangaTable.url, MangaTable.sourceReference)
                    .select { MangaTable.id.inList(mangaIds) }
                    .associateBy { it[MangaTable.id].value }
            }
            dataList.forEach {
                val manga = mangaMap[it.trackRecord.mangaId]
                // Records whose manga row is gone keep whatever mangaUrl and mangaSource
                // toSyncData set.
                if (manga != null) {
                    it.trackRecord.mangaUrl = manga[MangaTable.url]
                    it.trackRecord.mangaSource = manga[MangaTable.sourceReference]
                }
            }
        }
        return dataList
    }


    /**
     * changes maps local record id to the commit that was sent; each result's clientDataId selects
     * both the row and its sent commit.
     */
    override fun updateCommitId(
        changes: Map<Int, SyncCommitDTO>,
        list: List<SyncCommitResultDTO>
    ) {
        transaction {
            list.forEach { result ->
                val updateAt = changes[result.clientDataId]?.trackRecord?.clientUpdatedAt
                // Requiring the sent updateAt to still match means a row edited after it was
                // fetched is not cleared; it stays dirty and goes out in the next upload.
                val where = if (updateAt != null) {
                    Op.build {
                        TrackRecordTable.id eq result.clientDataId and
                                (TrackRecordTable.updateAt eq updateAt)
                    }
                } else {
                    // Without a sent timestamp the row is cleared unconditionally.
                    Op.build {
                        TrackRecordTable.id eq result.clientDataId
                    }
                }
                TrackRecordTable.update(
                    where = { where }
                ) {
                    it[TrackRecordTable.dirty] = false
                    it[TrackRecordTable.commitId] = result.commitId
                }
            }
        }
    }
}
