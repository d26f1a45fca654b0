/*
 * Syncs category rows and their key/value metadata between the local database and remote commits.
 * On upload, dirty rows are counted and fetched in id-ordered batches with their metadata
 * attached, and updateCommitId later clears the dirty flag and stores the server commit id. On
 * download, applyChanges applies each commit in its own transaction, choosing insert, skip or
 * overwrite by comparing commit ids and update timestamps. After that it normalizes categories and
 * clears extra default flags. markDirty and resetCommitId act on every matching row, to force a
 * full re-upload or to stop stored commit ids from blocking incoming commits.
 */
package ixsario.tachidesk.cloud.processor

import app.tachimanga.cloud.model.dto.SyncCommitDTO
import app.tachimanga.cloud.model.dto.SyncCommitResultDTO
import mu.KLogger
import mu.KotlinLogging
import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.insertAndGetId
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update
import ixsario.tachidesk.manga.impl.Category
import ixsario.tachidesk.manga.model.table.CategoryMetaTable
import ixsario.tachidesk.manga.model.table.CategoryTable
import ixsario.tachidesk.manga.model.table.toSyncData

class CategoryProcessor : DataProcessor {
    private val logger: KLogger = KotlinLogging.logger {}

    /**
     * Flags every clean row dirty so the next upload sends all categories.
     */
    override fun markDirty() {
        transaction {
            CategoryTable.update({ CategoryTable.dirty eq false }) {
                it[dirty] = true
            }
        }
    }

    /**
     * Zeroes each positive commit id, so incoming commits no longer match the stored id and, in a
     * full sync, are not skipped as older.
     */
    override fun resetCommitId() {
        transaction {
            CategoryTable.update({ CategoryTable.commitId greater 0L }) {
                it[commitId] = 0
            }
        }
    }

    /**
     * notify is called with 1 after each commit so callers can track progress. The two clean-up
     * passes run once after all commits, not after each one.
     */
    override fun applyChanges(
        commits: List<SyncCommitDTO>,
        fullSync: Boolean,
        notify: (Int) -> Unit,
    ) {
        for (commit in commits) {
            applyChange(commit, fullSync)
            notify(1)
        }
        Category.normalizeCategories()
        onlyKeepOneDefault()
    }

    private fun applyChange(
        commit: SyncCommitDTO,
        fullSync: Boolean,
    ) {
        // Used only when the default-flag-only branch records a local change.
        val now = System.currentTimeMillis()
        val category = commit.category
        transaction {
            val old = CategoryTable.select { CategoryTable.uuid eq category.uuid }.firstOrNull()
            logger.info {
                "find category by uuid: ${category.uuid}, id=${old?.get(
                    CategoryTable.id,
                )?.value}"
            }
            // An unknown uuid is inserted with the client's timestamps and is not dirty, since it
            // already matches the remote. Its metadata is written against an empty old map, so
            // every key is inserted.
            if (old == null) { // new
                val categoryId: Int =
                    CategoryTable.insertAndGetId {
                        it[name] = category.name
                        it[CategoryTable.order] = category.order
                        it[isDefault] = category.isDefault
                        it[uuid] = category.uuid
                        it[createAt] = category.clientCreatedAt
                        it[updateAt] = category.clientUpdatedAt
                        it[isDelete] = category.clientDeleted
                        it[dirty] = false
                        it[commitId] = commit.commitId
                    }.value

                val mergedMeta = category.metaMap ?: emptyMap()
                updateCategoryMetas(categoryId, emptyMap(), mergedMeta)
            } else {
                // A matching commit id means this commit is already reflected locally.
                if (old[CategoryTable.commitId] == commit.commitId) {
                    logger.info { "same commit id, skip" }
                    return@transaction
                }
                if (fullSync) {
                    // For example, stored 12 against incoming 9 is skipped. The !! throws if the
                    // commit has no commit id.
                    if (old[CategoryTable.commitId] > commit.commitId!!) {
                        logger.info { "full sync check, skip" }
                        return@transaction
                    }
                }
                val categoryId: Int = old[CategoryTable.id].value
                // When both sides have timestamp 0, updateAt is set to now only if isDefault
                // actually differed. dirty is set the same way, so only a real change is uploaded
                // again.
                if (old[CategoryTable.updateAt] == 0L && category.clientUpdatedAt == 0L) {
                    // neither side has been updated: only the default flag is synced
                    var changed = false
                    CategoryTable.update(
                        { CategoryTable.id eq categoryId },
                    ) {
                        if (old[CategoryTable.isDefault] != category.isDefault) {
                            it[isDefault] = category.isDefault
                            changed = true
                        }
                        if (changed) {
                            it[updateAt] = now
                        }
                        it[dirty] = changed
                        it[commitId] = commit.commitId
                    }
                    return@transaction
                } else if (old[CategoryTable.updateAt] >= category.clientUpdatedAt!!) {
                    logger.info { "local is newer" }
                    return@transaction
                }

                // The remote values replace every synced column and dirty is cleared, since the
                // row now equals the commit.
                CategoryTable.update(
                    { CategoryTable.id eq categoryId },
                ) {
                    it[name] = category.name
                    it[CategoryTable.order] = category.order
                    it[isDefault] = category.isDefault
                    it[updateAt] = category.clientUpdatedAt
                    it[isDelete] = category.clientDeleted
                    it[dirty] = false
                    it[commitId] = commit.commitId
                }

                val oldMetaMap = queryLocalMetaMap(categoryId)
                // A null metaMap is treated as empty, which deletes all stored metadata for this
                // category.
                val mergedMeta = category.metaMap ?: emptyMap()
                updateCategoryMetas(categoryId, oldMetaMap, mergedMeta)
            }
        }
    }

    /**
     * Walks the non-deleted categories in ascending order and keeps the first one marked default.
     * Every later default loses the flag, gets updateAt set to now and is marked dirty, so the
     * correction is uploaded. Deleted categories are never checked.
     */
    private fun onlyKeepOneDefault() {
        val now = System.currentTimeMillis()
        transaction {
            val queryList =
                CategoryTable
                    .select { CategoryTable.isDelete eq false }
                    .orderBy(CategoryTable.order, SortOrder.ASC)
            val list = queryList.toList()
            var anyDefault = false
            for (categoryRecord in list) {
                if (!anyDefault && categoryRecord[CategoryTable.isDefault]) {
                    anyDefault = true
                    continue
                }
                if (anyDefault && categoryRecord[CategoryTable.isDefault]) {
                    logger.info { "multi-default category, uuid=${categoryRecord[CategoryTable.uuid]}" }
                    CategoryTable.update(
                        {
                            CategoryTable.id eq categoryRecord[CategoryTable.id].value
                        },
                    ) {
                        it[isDefault] = false
                        it[updateAt] = now
                        it[dirty] = true
                    }
                }
            }
        }
    }

    /**
     * Opens no transaction of its own, so it must be called inside one, as applyChange does.
     */
    private fun queryLocalMetaMap(categoryId: Int): Map<String, String> =
        CategoryMetaTable
            .slice(CategoryMetaTable.key, CategoryMetaTable.value)
            .select {
                CategoryMetaTable.ref eq categoryId
            }.associate { it[CategoryMetaTable.key] to it[CategoryMetaTable.value] }

    /**
     * Makes the stored metadata equal to mergedMeta. For example, old {a=1,b=2} and merged
     * {b=3,c=4} deletes a, updates b to 3 and inserts c. Unchanged keys are not written, and all
     * writes run in the caller's transaction.
     */
    private fun updateCategoryMetas(
        categoryId: Int,
        oldMetaMap: Map<String, String>,
        mergedMeta: Map<String, String>,
    ) {
        for (entry in oldMetaMap.entries) {
            val mergedValue = mergedMeta[entry.key]
            if (mergedValue == null) {
                CategoryMetaTable.deleteWhere {
                    (ref eq categoryId) and (key eq entry.key)
                }
            } else if (mergedValue != entry.value) {
                CategoryMetaTable.update({
                    (CategoryMetaTable.ref eq categoryId) and
                        (CategoryMetaTable.key eq entry.key)
                }) {
                    it[value] = mergedValue
                }
            }
        }

        for (entry in mergedMeta.entries) {
            if (oldMetaMap[entry.key] == null) {
                CategoryMetaTable.insert {
                    it[ref] = categoryId
                    it[key] = entry.key
                    it[value] = entry.value
                }
            }
        }
    }

    /**
     * Counts the same dirty rows that fetchChanges pages through.
     */
    override fun countChanges(): Long =
        transaction {
            CategoryTable.select { CategoryTable.dirty eq true }.count()
        }

    /**
     * Keyset paging: pass the last id of the previous batch as startId to get the next batch of up
     * to batchSize dirty rows. Metadata for the whole batch is loaded in one call after the
     * transaction. A category with no entry in that map gets a null metaMap.
     */
    override fun fetchChanges(
        startId: Int,
        batchSize: Int,
    ): List<SyncCommitDTO> {
        val list =
            transaction {
                CategoryTable
                    .select { (CategoryTable.dirty eq true) and (CategoryTable.id greater startId) }
                    .orderBy(CategoryTable.id, SortOrder.ASC)
                    .limit(batchSize)
                    .map { CategoryTable.toSyncData(it) }
            }
        if (list.isNotEmpty()) {
            val categoryIds = list.map { it.clientDataId }
            val categoryMetaMap = Category.batchGetCategoryMetaMap(categoryIds)
            list.forEach {
                it.category.metaMap = categoryMetaMap[it.clientDataId]
            }
        }
        return list
    }

    /**
     * For each accepted row, clears dirty and stores the server commit id. If the sent change
     * carried a clientUpdatedAt, the row matches only while its updateAt still equals that value.
     * A row edited again after upload therefore stays dirty for the next round. Results with no
     * matching sent change are matched by id alone.
     */
    override fun updateCommitId(
        changes: Map<Int, SyncCommitDTO>,
        list: List<SyncCommitResultDTO>,
    ) = transaction {
        for (result in list) {
            val change = changes[result.clientDataId]
            val updateAt = change?.category?.clientUpdatedAt
            val op =
                if (updateAt != null) {
                    Op.build {
                        (CategoryTable.id eq result.clientDataId) and
                            (CategoryTable.updateAt eq updateAt)
                    }
                } else {
                    Op.build {
                        CategoryTable.id eq result.clientDataId
                    }
                }
            CategoryTable.update({ op }) {
                it[dirty] = false
                it[commitId] = result.commitId
            }
        }
    }
}
