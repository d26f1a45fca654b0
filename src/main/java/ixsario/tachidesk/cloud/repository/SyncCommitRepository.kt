/*
 * Stores sync commits in a local table and reads them back by type in id-ordered pages.
 * saveCommits turns each DTO's payload into JSON, chosen by its dataType, and writes the commits
 * in groups of ten. Each group gets its own transaction, and the SQL built by
 * MyBatchInsertStatement runs as raw text on the underlying JDBC connection. queryCommits returns
 * a page together with the last id it read, which the caller passes back as startId to get the
 * next page. clearCommitsInDatabase empties the table by deleting every row with a positive id.
 */
package ixsario.tachidesk.cloud.repository

import app.tachimanga.cloud.enums.DataType
import app.tachimanga.cloud.model.dto.SyncCommitDTO

import mu.KotlinLogging

import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.SqlExpressionBuilder.greater
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.statements.jdbc.JdbcConnectionImpl
import org.jetbrains.exposed.sql.transactions.TransactionManager
import org.jetbrains.exposed.sql.transactions.transaction

import ixsario.tachidesk.cloud.model.table.SyncCommitTable
import ixsario.tachidesk.cloud.model.table.toSyncCommit
import ixsario.tachidesk.cloud.util.JSONUtils
import ixsario.tachidesk.server.database.MyBatchInsertStatement

object SyncCommitRepository {
    private val logger = KotlinLogging.logger {}

    fun saveCommits(commits: List<SyncCommitDTO>) {
        logger.info { "saveCommit... size:" + commits.size }
        if (commits.isEmpty()) {
            logger.info { "commits is empty, skip" }
            return
        }

        val now = System.currentTimeMillis()

        // Each chunk commits separately, so 25 commits become chunks of 10, 10 and 5. If the third
        // chunk fails, the first 20 rows stay saved.
        commits.chunked(10).forEach { chunk ->
            val contents = chunk.map {
                // The contents list has the same order as the chunk, so contents[index] below
                // matches dto. A dataType outside these eight names is stored with an empty
                // content string.
                when (it.dataType) {
                    "Repo" -> JSONUtils.toJsonString(it.repo)
                    "Extension" -> JSONUtils.toJsonString(it.extension)
                    "Manga" -> JSONUtils.toJsonString(it.manga)
                    "Category" -> JSONUtils.toJsonString(it.category)
                    "Chapter" -> JSONUtils.toJsonString(it.chapter)
                    "History" -> JSONUtils.toJsonString(it.history)
                    "TrackRecord" -> JSONUtils.toJsonString(it.trackRecord)
                    "Tracker" -> JSONUtils.toJsonString(it.tracker)
                    else -> ""
                }
            }

            transaction {
                val batch = MyBatchInsertStatement(SyncCommitTable)
                chunk.forEachIndexed { index, dto ->
                    batch.addBatch()
                    batch[SyncCommitTable.serverId] = dto.commitId
                    // Every row in one call shares the createAt taken at the start, even when it
                    // spans several chunks.
                    batch[SyncCommitTable.createAt] = now

                    batch[SyncCommitTable.dataType] = dto.dataType
                    batch[SyncCommitTable.dataId] = dto.dataId
                    batch[SyncCommitTable.content] = contents[index]
                }
                // The generated statement is executed directly instead of through Exposed's batch
                // execution.
                val sql = batch.prepareSQL(this)
                // The cast throws ClassCastException if the transaction is not using Exposed's
                // JDBC connection implementation.
                val conn = (TransactionManager.current().connection as JdbcConnectionImpl).connection
                conn.createStatement().use { statement -> statement.execute(sql) }
            }
        }

        logger.info { "saveCommit done. cost:" + (System.currentTimeMillis() - now) + "ms" }
    }


    fun clearCommitsInDatabase() {
        val start = System.currentTimeMillis()
        val rowsDeleted = transaction {
            // The id greater 0 condition matches every row with a positive id.
            SyncCommitTable.deleteWhere {
                SyncCommitTable.id greater 0
            }
        }

        logger.info { "clearCommitsInDatabase cost:" + (System.currentTimeMillis() - start) + "ms, affect " + rowsDeleted }
    }

    /**
     * Returns rows with id strictly above startId, up to batchSize of them. For example, with ids
     * 3, 5 and 9 and a batchSize of 2, startId 0 gives 3 and 5 with lastId 5. Then startId 5 gives
     * 9 with lastId 9, and startId 9 gives an empty list with a null lastId.
     */
    fun queryCommits(dataType: DataType, startId: Int, batchSize: Int): Pair<List<SyncCommitDTO>, Int?> {
        val query = transaction{
            SyncCommitTable.select {
                (SyncCommitTable.dataType eq dataType.name) and (SyncCommitTable.id greater startId)
            }.orderBy(SyncCommitTable.id to SortOrder.ASC)
                .limit(batchSize)
                .toList()
        }

        val list = query.map { SyncCommitTable.toSyncCommit(it) }
        // The cursor comes from the raw rows, so it is null only when the page is empty.
        val lastId = query.lastOrNull()?.get(SyncCommitTable.id)?.value

        return Pair(list, lastId)
    }
}
