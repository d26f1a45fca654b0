/*
 * Keeps manga rows in step with a remote sync service, using three columns on MangaTable: dirty
 * marks rows to upload, commitId records the last commit applied or acknowledged, and updateAt
 * decides which side is newer. markDirty flags library and history manga. countChanges and
 * fetchChanges then page through the flagged rows, adding their meta entries and category UUIDs.
 * updateCommitId clears the flags once the server has answered. applyChanges goes the other way:
 * for each remote commit it inserts a new row, skips it on commit-id or timestamp checks,
 * overwrites the local row, or merges both sides when neither has a timestamp.
 */
package ixsario.tachidesk.cloud.processor

import app.tachimanga.cloud.model.dto.SyncCommitDTO
import app.tachimanga.cloud.model.dto.SyncCommitResultDTO
import app.tachimanga.cloud.model.dto.manga.MangaDTO
import mu.KotlinLogging
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.insertAndGetId
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update
import ixsario.tachidesk.manga.impl.Manga
import ixsario.tachidesk.manga.model.table.CategoryMangaTable
import ixsario.tachidesk.manga.model.table.CategoryTable
import ixsario.tachidesk.manga.model.table.HistoryTable
import ixsario.tachidesk.manga.model.table.MangaMetaTable
import ixsario.tachidesk.manga.model.table.MangaTable
import ixsario.tachidesk.manga.model.table.toSyncData
import kotlin.math.max

class MangaProcessor : DataProcessor {

    private val logger = KotlinLogging.logger {}

    /**
     * Runs the two marking passes one after the other and logs the time each took in milliseconds.
     */
    override fun markDirty() {
        var t = System.currentTimeMillis()
        markByLibrary()
        logger.info { "markByLibrary cost:${System.currentTimeMillis() - t}" }

        t = System.currentTimeMillis()
        markByHistory()
        logger.info { "markByHistory cost:${System.currentTimeMillis() - t}" }
    }

    private fun markByLibrary() {
        transaction {
            // The dirty = false filter means rows that are already flagged are not written again.
            MangaTable.update({ (MangaTable.inLibrary eq true) and (MangaTable.dirty eq false) }) {
                it[dirty] = true
            }
        }
    }

    private fun markByHistory() {
        transaction {
            // select manga_id from history where is_delete = 0
            MangaTable.update({
                (MangaTable.dirty eq false) and (MangaTable.id inSubQuery HistoryTable
                    .slice(HistoryTable.mangaId)
                    .select { HistoryTable.isDelete eq false })
            }) {
                it[dirty] = true
            }
        }
    }

    /**
     * Resets every positive commitId to 0. After this, the same-commit check in applyChange no
     * longer matches earlier commits, and the full-sync check cannot skip a row unless the
     * incoming commitId is negative.
     */
    override fun resetCommitId() {
        transaction {
            MangaTable.update({ MangaTable.commitId greater 0 }) {
                it[commitId] = 0
            }
        }
    }

    /**
     * The UUID-to-id map is built once for the whole batch and holds only categories that are not
     * deleted. Remote UUIDs for unknown or deleted categories are therefore dropped later. Each
     * commit is applied in its own transaction, and notify(1) reports one unit of progress per
     * commit.
     */
    override fun applyChanges(commits: List<SyncCommitDTO>, fullSync: Boolean, notify: (Int) -> Unit) {
        val categoryUuidToIdMap = transaction {
            CategoryTable.slice(CategoryTable.id, CategoryTable.uuid).select { CategoryTable.isDelete eq false }.associate {
                it[CategoryTable.uuid] to it[CategoryTable.id].value
            }
        }
        val allCategoryIds = categoryUuidToIdMap.values.toSet()

        commits.forEach {
            applyChange(it, fullSync, categoryUuidToIdMap, allCategoryIds)
            notify(1)
        }
    }

    private fun applyChange(commit: SyncCommitDTO, fullSync: Boolean,
                            categoryUuidToIdMap: Map<String,Int>, allCategoryIds: Set<Int>) {
        val remote = commit.manga
        transaction {
            // A manga is matched across devices by its url and source pair, not by local id.
            val local = MangaTable
                .select { (MangaTable.url eq remote.url) and (MangaTable.sourceReference eq remote.source) }
                .firstOrNull()
            logger.info { "find manga by url:${remote.url} and source:${remote.source}, id=${local?.get(MangaTable.id)?.value}" }

            if (local == null) {
                // A row created from a remote commit starts clean (dirty = false) and carries that
                // commit's id, so it is not sent straight back.
                val localMangaId = MangaTable.insertAndGetId {
                    it[url] = remote.url
                    it[title] = remote.title
                    it[initialized] = remote.initialized
                    it[artist] = remote.artist
                    it[author] = remote.author
                    it[description] = remote.description
                    it[genre] = remote.genre
                    it[status] = remote.status
                    it[thumbnail_url] = remote.thumbnailUrl
                    it[thumbnailUrlLastFetched] = remote.thumbnailUrlLastFetched
                    it[inLibrary] = remote.inLibrary
                    it[defaultCategory] = remote.defaultCategory
                    it[inLibraryAt] = remote.inLibraryAt
                    it[sourceReference] = remote.source
                    it[realUrl] = remote.realUrl
                    it[lastFetchedAt] = remote.lastFetchedAt
                    it[chaptersLastFetchedAt] = remote.chaptersLastFetchedAt
                    it[lastDownloadAt] = remote.lastDownloadAt
                    it[updateStrategy] = remote.updateStrategy
                    it[createAt] = remote.clientCreatedAt
                    it[updateAt] = remote.clientUpdatedAt
                    it[dirty] = false
                    it[commitId] = commit.commitId
                }.value

                val remoteCategoryIdSet: Set<Int> = buildRemoteCategoryIdSet(remote, categoryUuidToIdMap)
                // With an empty local list, every remote category id is inserted and nothing is
                // deleted; the same holds for meta keys on the next line.
                updateMangaCategories(localMangaId, listOf(), remoteCategoryIdSet)
                updateMangaMetas(localMangaId, mapOf(), remote.metaMap ?: mapOf())
            } else {
                // The row already reflects this commit, so nothing is written.
                if (local[MangaTable.commitId] == commit.commitId) {
                    logger.info { "same commit id, skip" }
                    return@transaction
                }

                // During a full sync, a local row that already holds a later commit is kept, e.g.
                // local 12 against remote 9 is skipped.
                if (fullSync && local[MangaTable.commitId] > commit.commitId) {
                    logger.info { "full sync check, skip" }
                    return@transaction
                }

                val localMangaId = local[MangaTable.id].value

                // When neither side has a client timestamp, there is no way to tell which is
                // newer, so both are merged instead of one being overwritten.
                if (local[MangaTable.updateAt] == 0L && remote.clientUpdatedAt == 0L) {
                    mergeAndUpdate(localMangaId, local, remote, categoryUuidToIdMap, allCategoryIds, commit)
                    return@transaction
                }

                // Ties favour local: local updateAt 500 against remote 500 skips, and only remote
                // 501 overwrites.
                if (local[MangaTable.updateAt] >= remote.clientUpdatedAt) {
                    logger.info { "local is newer" }
                    return@transaction
                }

                // From here the remote side wins outright. Categories are replaced by the remote
                // set, and meta keys that are missing remotely are deleted.
                val localCategoryIds = queryLocalCategoryIds(localMangaId)

                val remoteCategoryIdSet = buildRemoteCategoryIdSet(remote, categoryUuidToIdMap)
                updateMangaCategories(localMangaId, localCategoryIds, remoteCategoryIdSet)

                val localMetaMap = queryLocalMetaMap(localMangaId)
                updateMangaMetas(localMangaId, localMetaMap, remote.metaMap ?: mapOf())

                // url and sourceReference are left alone because they are the lookup key, and
                // createAt is only set on insert.
                MangaTable.update({ MangaTable.id eq localMangaId }) {
                    it[title] = remote.title
                    it[initialized] = remote.initialized
                    it[artist] = remote.artist
                    it[author] = remote.author
                    it[description] = remote.description
                    it[genre] = remote.genre
                    it[status] = remote.status
                    it[thumbnail_url] = remote.thumbnailUrl
                    it[thumbnailUrlLastFetched] = remote.thumbnailUrlLastFetched
                    it[inLibrary] = remote.inLibrary
                    it[defaultCategory] = remote.defaultCategory
                    it[inLibraryAt] = remote.inLibraryAt
                    it[realUrl] = remote.realUrl
                    it[lastFetchedAt] = remote.lastFetchedAt
                    it[chaptersLastFetchedAt] = remote.chaptersLastFetchedAt
                    it[lastDownloadAt] = remote.lastDownloadAt
                    it[updateStrategy] = remote.updateStrategy
                    it[updateAt] = remote.clientUpdatedAt
                    it[dirty] = false
                    it[commitId] = commit.commitId
                }
            }
        }
    }

    /**
     * The local and remote sides are combined rather than one replacing the other. dirty collects
     * whether any category link, meta entry or column changed. If so, updateAt is set to the
     * current time and the row stays flagged, so the merged result is uploaded.
     */
    private fun mergeAndUpdate(localMangaId: Int, local: ResultRow, remote: MangaDTO,
                               categoryUuidToIdMap: Map<String, Int>, allCategoryIds: Set<Int>, commit: SyncCommitDTO) {
        val now = System.currentTimeMillis()

        val localCategoryIds = queryLocalCategoryIds(localMangaId)
        val mergedCategoryIdSet = mergeCategories(localCategoryIds, remote, categoryUuidToIdMap, allCategoryIds)
        var dirty = updateMangaCategories(localMangaId, localCategoryIds, mergedCategoryIdSet)

        val localMetaMap = queryLocalMetaMap(localMangaId)
        val mergedMetaMap = mergeMangaMeta(localMetaMap, remote)
        val metaDirty = updateMangaMetas(localMangaId, localMetaMap, mergedMetaMap)
        dirty = dirty || metaDirty

        MangaTable.update({ MangaTable.id eq localMangaId }) {
            // This branch runs only when the two flags differ, so exactly one side is true. The
            // union is then in library, and inLibraryAt is taken from the side that had it.
            if (local[MangaTable.inLibrary] != remote.inLibrary) {
                val inLibraryNow = local[MangaTable.inLibrary] || remote.inLibrary
                it[inLibrary] = inLibraryNow
                it[inLibraryAt] = if (inLibraryNow) (if (local[MangaTable.inLibrary]) local[MangaTable.inLibraryAt] else remote.inLibraryAt) else 0L
                // defaultCategory is set only when the manga is in the library with no merged
                // categories.
                it[defaultCategory] = inLibraryNow && mergedCategoryIdSet.isEmpty()
                dirty = true
            }

            if (remote.lastFetchedAt == null || local[MangaTable.lastFetchedAt] != remote.lastFetchedAt) {
                it[lastFetchedAt] = max(local[MangaTable.lastFetchedAt], remote.lastFetchedAt)
                dirty = true
            }

            if (remote.chaptersLastFetchedAt == null || local[MangaTable.chaptersLastFetchedAt] != remote.chaptersLastFetchedAt) {
                it[chaptersLastFetchedAt] = max(local[MangaTable.chaptersLastFetchedAt], remote.chaptersLastFetchedAt)
                dirty = true
            }

            if (dirty) {
                it[updateAt] = now
            }

            // The flag is written on every merge, so a merge that changed nothing also clears any
            // earlier dirty flag.
            it[MangaTable.dirty] = dirty
            it[commitId] = commit.commitId
        }
    }

    /**
     * Returns the category ids linked to the manga, with no ordering guaranteed.
     */
    private fun queryLocalCategoryIds(localMangaId: Int): List<Int> {
        return CategoryMangaTable
            .slice(CategoryMangaTable.category)
            .select { CategoryMangaTable.manga eq localMangaId }
            .map { it[CategoryMangaTable.category].value }
    }

    /**
     * Takes the union of local and remote category ids, in insertion order, then keeps only ids of
     * non-deleted categories. Example: local [1, 4], remote UUIDs mapping to [4, 7], with 1
     * deleted, gives {4, 7}.
     */
    private fun mergeCategories(localCategoryIds: List<Int>, remote: MangaDTO, categoryUuidToIdMap: Map<String,Int>,
                                allCategoryIds: Set<Int>): Set<Int> {
        val remoteCategoryIds = remote.categoryList?.mapNotNull { categoryUuidToIdMap[it] }
        val mergedCategoryIds = LinkedHashSet<Int>()
        if (localCategoryIds.isNotEmpty()) {
            mergedCategoryIds.addAll(localCategoryIds)
        }
        if (!remoteCategoryIds.isNullOrEmpty()) {
            mergedCategoryIds.addAll(remoteCategoryIds)
        }
        mergedCategoryIds.retainAll(allCategoryIds)
        logger.info { "remoteCategoryIds:$remoteCategoryIds, localCategoryIds:$localCategoryIds -> mergedCategoryIds:$mergedCategoryIds" }
        return mergedCategoryIds
    }

    /**
     * Maps the remote UUIDs to local ids and drops any that are missing from the map. A null or
     * empty list gives an empty set.
     */
    private fun buildRemoteCategoryIdSet(remote: MangaDTO, categoryUuidToIdMap: Map<String,Int>): Set<Int> {
        val remoteCategoryIds = remote.categoryList?.mapNotNull { categoryUuidToIdMap[it] }
        val remoteCategoryIdSet = LinkedHashSet<Int>()
        if (!remoteCategoryIds.isNullOrEmpty()) {
            remoteCategoryIdSet.addAll(remoteCategoryIds)
        }
        logger.info { "remote.categoryList:${remote.categoryList} -> remoteCategoryIdSet:$remoteCategoryIdSet" }
        return remoteCategoryIdSet
    }

    /**
     * Brings the link table in line with the target set and returns true if any row was deleted or
     * inserted. Example: local [1, 2], target {2, 3} deletes link 1, adds link 3 and returns true.
     */
    private fun updateMangaCategories(localMangaId: Int, localCategoryIds: List<Int>,
                                      mergedCategoryIdSet: Set<Int>): Boolean {
        var dirty = false
        val categoryIdsToDelete = localCategoryIds - mergedCategoryIdSet
        val categoryIdsToAdd = mergedCategoryIdSet - localCategoryIds.toSet()
        logger.info { "categoryIdsToDelete:$categoryIdsToDelete, categoryIdsToAdd:$categoryIdsToAdd" }

        for (categoryId in categoryIdsToDelete) {
            CategoryMangaTable.deleteWhere { (CategoryMangaTable.category eq categoryId) and (CategoryMangaTable.manga eq localMangaId) }
            dirty = true
        }

        for (categoryId in categoryIdsToAdd) {
            CategoryMangaTable.insert {
                it[CategoryMangaTable.category] = categoryId
                it[CategoryMangaTable.manga] = localMangaId
            }
            dirty = true
        }
        return dirty
    }

    /**
     * When the same key appears in more than one row, the last row read wins.
     */
    private fun queryLocalMetaMap(localMangaId: Int): Map<String, String> {
        val localMetaMap = mutableMapOf<String, String>()
        MangaMetaTable.slice(MangaMetaTable.key, MangaMetaTable.value)
            .select { MangaMetaTable.ref eq localMangaId }
            .forEach {
                val key = it[MangaMetaTable.key]
                val value = it[MangaMetaTable.value]
                localMetaMap[key] = value
            }
        return localMetaMap
    }

    /**
     * Remote entries overwrite local ones with the same key, and keys that exist only locally are
     * kept.
     */
    private fun mergeMangaMeta(localMetaMap: Map<String, String>, remote: MangaDTO): Map<String, String> {
        val mergedMetaMap = localMetaMap.toMutableMap()
        remote.metaMap?.let { mergedMetaMap.putAll(it) }
        return mergedMetaMap
    }

    /**
     * Deletes local keys that are missing from the target, updates values that differ, and inserts
     * keys that are new. Example: local {a=1, b=2}, target {a=1, b=3, c=4} updates b, inserts c
     * and returns true.
     */
    private fun updateMangaMetas(localMangaId: Int, localMetaMap: Map<String, String>,
                                 mergedMetaMap: Map<String, String>): Boolean {
        var metaDirty = false

        for (local in localMetaMap) {
            val targetValue = mergedMetaMap[local.key]
            if (targetValue == null) {
                MangaMetaTable.deleteWhere {
                    (MangaMetaTable.ref eq localMangaId) and (MangaMetaTable.key eq local.key)
                }
                metaDirty = true
            } else if (targetValue != local.value) {
                MangaMetaTable.update({
                    (MangaMetaTable.ref eq localMangaId) and (MangaMetaTable.key eq local.key)
                }) {
                    it[MangaMetaTable.value] = targetValue
                }
                metaDirty = true
            }
        }

        for (merged in mergedMetaMap) {
            val value = localMetaMap[merged.key]
            if (value == null) {
                MangaMetaTable.insert {
                    it[MangaMetaTable.ref] = localMangaId
                    it[MangaMetaTable.key] = merged.key
                    it[MangaMetaTable.value] = merged.value
                }
                metaDirty = true
            }
        }
        return metaDirty
    }

    /**
     * Counts the rows waiting to be uploaded.
     */
    override fun countChanges(): Long = transaction {
        MangaTable.select { MangaTable.dirty eq true }.count()
    }

    /**
     * Keyset paging: the caller passes the highest id from the previous batch as startId, and rows
     * come back in ascending id order. Meta and categories are loaded in separate transactions
     * after the rows are read.
     */
    override fun fetchChanges(startId: Int, batchSize: Int): List<SyncCommitDTO> {
        val commits = transaction {
            MangaTable.select {
                (MangaTable.dirty eq true) and (MangaTable.id greater startId)
            }
                .orderBy(MangaTable.id to SortOrder.ASC)
                .limit(batchSize)
                .map { MangaTable.toSyncData(it) }
        }

        if (commits.isNotEmpty()) {
            val mangaIds = commits.map { it.clientDataId }
            val mangaMetaMap = Manga.batchGetMangaMetaMap(mangaIds)
            val categoryMap = batchGetMangaCategory(mangaIds)
            commits.forEach {
                // A manga with no meta entries or category links gets null here, not an empty
                // collection.
                it.manga.metaMap = mangaMetaMap[it.clientDataId]
                it.manga.categoryList = categoryMap[it.clientDataId]
            }
        }

        return commits
    }

    /**
     * Returns category UUIDs grouped by manga id. Links to deleted categories are dropped, and a
     * manga with no links has no entry in the map.
     */
    private fun batchGetMangaCategory(mangaIds: List<Int>): Map<Int, List<String>> {
        val categoryIdToUuidMap = transaction {
            CategoryTable.slice(CategoryTable.id, CategoryTable.uuid).select { CategoryTable.isDelete eq false }.associate {
                it[CategoryTable.id].value to it[CategoryTable.uuid]
            }
        }

        val list = transaction {
            CategoryMangaTable.select { CategoryMangaTable.manga inList mangaIds }.toList()
        }

        return list.groupBy {
            it[CategoryMangaTable.manga].value
        }.mapValues {
            it.value.mapNotNull { item ->
                categoryIdToUuidMap[item[CategoryMangaTable.category].value]
            }
        }
    }

    /**
     * For each server result, the matching row is marked clean and given the server commitId. When
     * the uploaded copy had an updateAt, the update also requires that value to be unchanged. A
     * row edited since it was fetched therefore matches nothing and stays dirty for the next
     * upload.
     */
    override fun updateCommitId(changes: Map<Int, SyncCommitDTO>, list: List<SyncCommitResultDTO>) {
        transaction {
            for (result in list) {
                val updateAt = changes[result.clientDataId]?.manga?.clientUpdatedAt
                val condition = if (updateAt != null) {
                    Op.build { (MangaTable.id eq result.clientDataId) and (MangaTable.updateAt eq updateAt) }
                } else {
                    Op.build { MangaTable.id eq result.clientDataId }
                }
                MangaTable.update({ condition }) {
                    it[MangaTable.dirty] = false
                    it[MangaTable.commitId] = result.commitId
                }
            }
        }
    }

}
