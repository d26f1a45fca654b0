/*
 * Calls the sync processors directly, without HTTP or the cloud service, to pin down how they
 * apply incoming commits and acknowledge uploads. Each commit is built from the local row with
 * toSyncData and then edited, so each case changes only the fields it checks.
 */
package ixsario.tachidesk.cloud

import app.tachimanga.cloud.model.dto.SyncCommitResultDTO
import ixsario.tachidesk.Library
import ixsario.tachidesk.TestServer
import ixsario.tachidesk.cloud.processor.CategoryProcessor
import ixsario.tachidesk.cloud.processor.ChapterProcessor
import ixsario.tachidesk.cloud.processor.MangaProcessor
import ixsario.tachidesk.manga.model.table.CategoryTable
import ixsario.tachidesk.manga.model.table.ChapterTable
import ixsario.tachidesk.manga.model.table.MangaTable
import ixsario.tachidesk.manga.model.table.toSyncData
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class ProcessorRulesTest {
    @BeforeEach
    fun reset() = TestServer.reset()

    /**
     * Builds a commit from the single manga row, using the commit id, title and client update time
     * that the case needs.
     */
    private fun mangaCommit(commitId: Long, title: String, updateAt: Long) =
        transaction { MangaTable.toSyncData(MangaTable.selectAll().single()) }.apply {
            this.commitId = commitId
            manga.title = title
            manga.clientUpdatedAt = updateAt
        }

    private fun title() = transaction { MangaTable.selectAll().single()[MangaTable.title] }

    @Test
    fun `a commit is skipped when already held, older in a full sync, or older than the local row`() {
        Library.manga("/m")
        // The local row now holds commit 5, updated at 1000, and each commit below is measured
        // against these values.
        transaction { MangaTable.update { it[commitId] = 5; it[updateAt] = 1000 } }
        val processor = MangaProcessor()
        // The next three commits are each skipped: the first has the same id 5, the second has the
        // lower id 3 while a full sync is flagged, and the third has a client time of 900, older
        // than the local 1000.
        processor.applyChanges(listOf(mangaCommit(5, "same commit", 2000)), false) {}
        processor.applyChanges(listOf(mangaCommit(3, "older commit, full sync", 2000)), true) {}
        processor.applyChanges(listOf(mangaCommit(6, "older edit", 900)), false) {}
        assertEquals("Title /m", title())
        // The lower id 3 is still applied outside a full sync, because its time 2000 is newer.
        processor.applyChanges(listOf(mangaCommit(3, "newer edit", 2000)), false) {}
        assertEquals("newer edit", title())
    }

    @Test
    fun `with no update time on either side the reading state is merged and sent back`() {
        val mangaId = Library.manga("/m")
        // updateAt 0 on the local chapter, which the commit copies, leaves neither side with an
        // update time.
        Library.chapter(mangaId, 1, page = 5, updateAt = 0)
        val commit = transaction { ChapterTable.toSyncData(ChapterTable.selectAll().single()) }.apply {
            commitId = 9
            chapter.mangaUrl = "/m"
            chapter.mangaSource = 1
            chapter.read = true
            chapter.lastPageRead = 2
        }
        ChapterProcessor().applyChanges(listOf(commit), false) {}
        val row = transaction { ChapterTable.selectAll().single() }
        // read comes from the commit and page 5 is kept over the commit's 2. The row is marked
        // dirty so that the merge is uploaded, and it is stored under commit 9 with a fresh update
        // time.
        assertEquals(listOf<Any>(true, 5, true, 9L), listOf(row[ChapterTable.isRead], row[ChapterTable.lastPageRead], row[ChapterTable.dirty], row[ChapterTable.commitId]))
        assertTrue(row[ChapterTable.updateAt] > 0)
    }

    @Test
    fun `an acknowledged row stays dirty when it was edited after it was read for upload`() {
        val kept = Library.manga("/a")
        val edited = Library.manga("/b")
        transaction { MangaTable.update { it[dirty] = true } }
        val processor = MangaProcessor()
        val changes = processor.fetchChanges(0, 100)
        // This edit comes after fetchChanges read the rows, with a later updateAt, so
        // acknowledging must leave that row dirty.
        transaction { MangaTable.update({ MangaTable.id eq edited }) { it[updateAt] = 5000 } }
        val results = changes.map { SyncCommitResultDTO().apply { clientDataId = it.clientDataId; commitId = 1 } }
        processor.updateCommitId(changes.associateBy { it.clientDataId }, results)
        val dirty = transaction { MangaTable.selectAll().associate { it[MangaTable.id].value to it[MangaTable.dirty] } }
        assertEquals(mapOf(kept to false, edited to true), dirty)
    }

    @Test
    fun `applied categories keep one default and are numbered in their order`() {
        // B's commit is built from A's row, so everything except uuid, name and order comes from
        // A.
        Library.category("A", 5, isDefault = true)
        val commit = transaction { CategoryTable.toSyncData(CategoryTable.selectAll().single()) }.apply {
            commitId = 1
            category.uuid = "uuid-B"
            category.name = "B"
            category.order = 9
        }
        CategoryProcessor().applyChanges(listOf(commit), false) {}
        val rows = transaction {
            CategoryTable.selectAll().orderBy(CategoryTable.order, SortOrder.ASC)
                .map { listOf(it[CategoryTable.name], it[CategoryTable.order], it[CategoryTable.isDefault], it[CategoryTable.dirty]) }
        }
        // Orders 5 and 9 are renumbered to 1 and 2, A alone stays default, and only the applied B
        // is dirty.
        assertEquals(listOf(listOf("A", 1, true, false), listOf("B", 2, false, true)), rows)
    }
}
