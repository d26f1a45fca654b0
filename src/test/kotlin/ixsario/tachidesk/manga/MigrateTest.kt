/*
 * Tests the migrate endpoints against a library built before each test. Category Fav holds from,
 * in source 1, whose chapter 1 is read to page 7 and chapter 2 is bookmarked, and which has a
 * track record. Two more library manga sit in sources 1 and 2, and to, in source 2, is outside the
 * library with chapters 1 and 2. The checks cover counts by source, moving or copying from onto
 * to, and a failed migration.
 */
package ixsario.tachidesk.manga

import ixsario.tachidesk.Library
import ixsario.tachidesk.TestServer
import ixsario.tachidesk.TestServer.get
import ixsario.tachidesk.TestServer.post
import ixsario.tachidesk.manga.model.table.CategoryMangaTable
import ixsario.tachidesk.manga.model.table.ChapterTable
import ixsario.tachidesk.manga.model.table.MangaTable
import ixsario.tachidesk.manga.model.table.TrackRecordTable
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class MigrateTest {
    /**
     * These ids are set in library(), so they hold this test's rows; they are 0 before it runs.
     */
    private var from = 0
    private var to = 0
    private var category = 0

    @BeforeEach
    fun library() {
        TestServer.reset()
        category = Library.category("Fav", 1)
        from = Library.manga("/old", source = 1, categories = listOf(category))
        Library.chapter(from, 1, read = true, page = 7)
        Library.chapter(from, 2, bookmark = true)
        Library.trackRecord(from)
        Library.manga("/other", source = 1)
        Library.manga("/elsewhere", source = 2)
        to = Library.manga("/new", source = 2, inLibrary = false)
        Library.chapter(to, 1)
        Library.chapter(to, 2)
    }

    /**
     * single() throws when no manga has the id, so a missing row fails the test.
     */
    private fun inLibrary(id: Int) = transaction { MangaTable.select { MangaTable.id eq id }.single()[MangaTable.inLibrary] }

    @Test
    fun `info, source list and manga list describe the library by source`() {
        // to is left out of the counts because it is not in the library: three manga over two
        // sources, with one in source 2.
        assertEquals("""{"mangaCount":3,"sourceCount":2}""", get("/migrate/info").second)
        assertEquals("""[{"sourceId":"1","mangaCount":2},{"sourceId":"2","mangaCount":1}]""", get("/migrate/sourceList").second)
        // from + 2 relies on ids given in insertion order: from, then /other, then /elsewhere.
        assertEquals(
            """[{"id":${from + 2},"title":"Title /elsewhere","url":"/elsewhere","thumbnailUrl":null}]""",
            get("/migrate/mangaList?sourceId=2").second,
        )
        // Without sourceId, the list answers 400.
        assertEquals(400, get("/migrate/mangaList").first)
    }

    @Test
    fun `replace moves the library entry, categories, chapter state and track record`() {
        assertEquals(200, post("/migrate/migrate", """{"mangaId":$from,"migrateMangaId":$to,"replace":true}""").first)
        transaction {
            assertEquals(listOf(category), CategoryMangaTable.select { CategoryMangaTable.manga eq to }.map { it[CategoryMangaTable.category].value })
            val chapters = ChapterTable.select { ChapterTable.manga eq to }.orderBy(ChapterTable.chapterNumber)
                .map { listOf(it[ChapterTable.isRead], it[ChapterTable.isBookmarked], it[ChapterTable.lastPageRead], it[ChapterTable.dirty]) }
            // Chapter state is matched by chapter number: the read flag and page 7 go to chapter
            // 1, the bookmark to chapter 2, and both are marked dirty.
            assertEquals(listOf(listOf(true, false, 7, true), listOf(false, true, 0, true)), chapters)
            // Only one track record exists afterwards, and it now points at to.
            assertEquals(to, TrackRecordTable.selectAll().single()[TrackRecordTable.mangaId])
            val target = MangaTable.select { MangaTable.id eq to }.single()
            assertEquals(listOf(true, 500L, true), listOf(target[MangaTable.inLibrary], target[MangaTable.inLibraryAt], target[MangaTable.dirty]))
        }
        assertEquals(false, inLibrary(from))
    }

    @Test
    fun `copy keeps both in the library, and an unknown manga fails and changes nothing`() {
        // An unknown target answers 500 with its message, and the next check shows that neither
        // library flag changed.
        assertEquals(500 to "manga 999999 not found", post("/migrate/migrate", """{"mangaId":$from,"migrateMangaId":999999,"replace":true}"""))
        assertEquals(listOf(true, false), listOf(inLibrary(from), inLibrary(to)))
        // With replace false, both manga stay in the library.
        post("/migrate/migrate", """{"mangaId":$from,"migrateMangaId":$to,"replace":false}""")
        assertEquals(listOf(true, true), listOf(inLibrary(from), inLibrary(to)))
    }
}
