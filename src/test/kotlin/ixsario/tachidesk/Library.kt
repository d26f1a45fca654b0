/*
 * Test helpers that insert library rows straight into the database, each in its own transaction,
 * and return the new row's id so later rows can point at it. Categories and manga can carry meta
 * pairs, manga can be linked to categories, and chapters carry reading state. Timestamps are fixed
 * (1000 by default) so that sync tests have a known base to compare against.
 */
package ixsario.tachidesk

import ixsario.tachidesk.manga.model.table.CategoryMangaTable
import ixsario.tachidesk.manga.model.table.CategoryMetaTable
import ixsario.tachidesk.manga.model.table.CategoryTable
import ixsario.tachidesk.manga.model.table.ChapterTable
import ixsario.tachidesk.manga.model.table.HistoryTable
import ixsario.tachidesk.manga.model.table.MangaMetaTable
import ixsario.tachidesk.manga.model.table.MangaTable
import ixsario.tachidesk.manga.model.table.RepoTable
import ixsario.tachidesk.manga.model.table.TrackRecordTable
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.insertAndGetId
import org.jetbrains.exposed.sql.transactions.transaction

/** Rows of a library, made as the rest of the server would make them. */
object Library {
    fun category(name: String, order: Int, isDefault: Boolean = false, meta: Map<String, String> = emptyMap()) = transaction {
        val id = CategoryTable.insertAndGetId {
            it[CategoryTable.name] = name
            it[CategoryTable.order] = order
            it[CategoryTable.isDefault] = isDefault
            // The uuid comes from the name, for example "uuid-Fav", so one name gives the same
            // uuid in every test.
            it[uuid] = "uuid-$name"
            it[createAt] = 1000
            it[updateAt] = 1000
        }.value
        // Meta rows are inserted after the category because they reference its id.
        meta.forEach { (k, v) -> CategoryMetaTable.insert { it[ref] = id; it[key] = k; it[value] = v } }
        id
    }

    fun manga(
        url: String,
        source: Long = 1,
        inLibrary: Boolean = true,
        categories: List<Int> = emptyList(),
        meta: Map<String, String> = emptyMap(),
        updateAt: Long = 1000,
    ) = transaction {
        val id = MangaTable.insertAndGetId {
            it[MangaTable.url] = url
            it[title] = "Title $url"
            it[sourceReference] = source
            it[MangaTable.inLibrary] = inLibrary
            // Only a manga in the library gets an added-to-library time; any other keeps 0.
            it[inLibraryAt] = if (inLibrary) 500L else 0L
            it[MangaTable.updateAt] = updateAt
        }.value
        categories.forEach { c -> CategoryMangaTable.insert { it[category] = c; it[manga] = id } }
        meta.forEach { (k, v) -> MangaMetaTable.insert { it[ref] = id; it[key] = k; it[value] = v } }
        id
    }

    /**
     * Passing updateAt 0 gives a chapter with no update time, the case ProcessorRulesTest uses for
     * merging.
     */
    fun chapter(mangaId: Int, number: Int, read: Boolean = false, bookmark: Boolean = false, page: Int = 0, updateAt: Long = 1000) =
        transaction {
            ChapterTable.insertAndGetId {
                // The url joins the manga id and the number, for example manga 3, chapter 2 gives
                // /m3/c2; SyncTest looks chapters up by this url.
                it[url] = "/m$mangaId/c$number"
                it[name] = "Chapter $number"
                it[chapterNumber] = number.toFloat()
                it[isRead] = read
                it[isBookmarked] = bookmark
                it[lastPageRead] = page
                it[manga] = mangaId
                it[ChapterTable.updateAt] = updateAt
            }.value
        }

    fun history(mangaId: Int, chapterId: Int) = transaction {
        HistoryTable.insertAndGetId {
            it[HistoryTable.mangaId] = mangaId
            it[lastChapterId] = chapterId
            it[lastReadAt] = 2000
            it[readDuration] = 60
            it[updateAt] = 1000
        }.value
    }

    /**
     * Only the required columns and the progress are set; status, score, dates and library id keep
     * their table defaults.
     */
    fun trackRecord(mangaId: Int) = transaction {
        TrackRecordTable.insertAndGetId {
            it[TrackRecordTable.mangaId] = mangaId
            it[syncId] = 1
            it[remoteId] = 42
            it[title] = "Tracked"
            it[lastChapterRead] = 2.0
            it[remoteUrl] = "https://tracker.test/42"
            it[updateAt] = 1000
        }.value
    }

    fun repo(baseUrl: String) = transaction {
        RepoTable.insertAndGetId {
            it[name] = "Stand-in repo"
            it[metaUrl] = "$baseUrl/index.min.json"
            it[RepoTable.baseUrl] = baseUrl
            it[createAt] = 1
            it[updateAt] = 1
        }.value
    }
}
