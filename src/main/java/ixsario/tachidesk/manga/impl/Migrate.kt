/*
 * Lists library manga by source and moves one library manga onto another manga row. The move
 * copies categories, library flags, per-chapter reading state and track records, and can drop the
 * old manga from the library. All migrate writes share one transaction, so a missing manga rolls
 * back everything, and a sync is requested afterwards.
 */
package ixsario.tachidesk.manga.impl

import ixsario.tachidesk.cloud.impl.Sync
import ixsario.tachidesk.manga.model.table.CategoryMangaTable
import ixsario.tachidesk.manga.model.table.ChapterTable
import ixsario.tachidesk.manga.model.table.MangaTable
import ixsario.tachidesk.manga.model.table.TrackRecordTable
import kotlinx.serialization.Serializable
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.count
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update

/** Moves a library manga to the same manga of another source. */
object Migrate {
    data class MigrateInfo(val mangaCount: Long, val sourceCount: Int)

    data class MigrateSource(val sourceId: String, val mangaCount: Long)

    data class MigrateManga(val id: Int, val title: String, val url: String, val thumbnailUrl: String?)

    /** Migrates mangaId to migrateMangaId; with replace the first leaves the library, else both stay. */
    @Serializable
    data class MigrateRequest(val mangaId: Int, val migrateMangaId: Int, val replace: Boolean)

    /**
     * Sums the per-source counts, so mangaCount is the number of library manga and sourceCount the
     * number of sources. For example, sources with 3 and 2 manga give 5 and 2.
     */
    fun info(): MigrateInfo {
        val sources = sourceList()
        return MigrateInfo(sources.sumOf { it.mangaCount }, sources.size)
    }

    /** Each source that library manga come from, with how many it has. */
    fun sourceList(): List<MigrateSource> =
        transaction {
            // Counting ids per source group gives the number of library manga each source holds.
            val count = MangaTable.id.count()
            MangaTable.slice(MangaTable.sourceReference, count)
                .select { MangaTable.inLibrary eq true }
                .groupBy(MangaTable.sourceReference)
                .orderBy(MangaTable.sourceReference to SortOrder.ASC)
                .map { MigrateSource(it[MangaTable.sourceReference].toString(), it[count]) }
        }

    fun mangaList(sourceId: String): List<MigrateManga> =
        transaction {
            // sourceId arrives as text and is parsed here; a non-numeric value throws
            // NumberFormatException before any query runs.
            MangaTable.select { (MangaTable.sourceReference eq sourceId.toLong()) and (MangaTable.inLibrary eq true) }
                .orderBy(MangaTable.title to SortOrder.ASC)
                .map {
                    MigrateManga(it[MangaTable.id].value, it[MangaTable.title], it[MangaTable.url], it[MangaTable.thumbnail_url])
                }
        }

    fun migrate(request: MigrateRequest) {
        val now = System.currentTimeMillis()
        transaction {
            val source = MangaTable.select { MangaTable.id eq request.mangaId }.firstOrNull()
                ?: throw IllegalArgumentException("manga ${request.mangaId} not found")
            // Only the target's id is needed, but the lookup proves the row exists before any
            // write.
            val targetId = MangaTable.select { MangaTable.id eq request.migrateMangaId }.firstOrNull()?.get(MangaTable.id)?.value
                ?: throw IllegalArgumentException("manga ${request.migrateMangaId} not found")
            val sourceId = source[MangaTable.id].value

            // Adds the target to each of the old manga's categories that it is not already in, so
            // no category-manga pair is written twice.
            val targetCategories = categoryIds(targetId)
            (categoryIds(sourceId) - targetCategories.toSet()).forEach { categoryId ->
                CategoryMangaTable.insert {
                    it[category] = categoryId
                    it[manga] = targetId
                }
            }
            // The target takes over the old manga's library time and default-category flag, and
            // dirty with updateAt marks it for the next sync.
            MangaTable.update({ MangaTable.id eq targetId }) {
                it[inLibrary] = true
                it[inLibraryAt] = source[MangaTable.inLibraryAt]
                it[defaultCategory] = source[MangaTable.defaultCategory]
                it[updateAt] = now
                it[dirty] = true
            }

            // Chapters are matched by chapterNumber. If the old manga has two chapters with the
            // same number, associateBy keeps the last one; target chapters with no match are left
            // alone.
            val sourceChapters = ChapterTable.select { ChapterTable.manga eq sourceId }
                .associateBy { it[ChapterTable.chapterNumber] }
            ChapterTable.select { ChapterTable.manga eq targetId }.forEach { target ->
                val chapter = sourceChapters[target[ChapterTable.chapterNumber]] ?: return@forEach
                val state = listOf(ChapterTable.isRead, ChapterTable.isBookmarked, ChapterTable.lastPageRead)
                // Only chapters whose read, bookmark or last-page state differs are rewritten, so
                // unchanged rows are not marked dirty.
                if (state.any { target[it] != chapter[it] }) {
                    ChapterTable.update({ ChapterTable.id eq target[ChapterTable.id] }) {
                        it[isRead] = chapter[isRead]
                        it[isBookmarked] = chapter[isBookmarked]
                        it[lastPageRead] = chapter[lastPageRead]
                        it[updateAt] = now
                        it[dirty] = true
                    }
                }
            }

            // Track records move to the target as a whole instead of being copied.
            TrackRecordTable.update({ TrackRecordTable.mangaId eq sourceId }) {
                it[mangaId] = targetId
                it[updateAt] = now
                it[dirty] = true
            }

            // Without replace, the old manga stays in the library beside the target.
            if (request.replace) {
                MangaTable.update({ MangaTable.id eq sourceId }) {
                    it[inLibrary] = false
                    it[updateAt] = now
                    it[dirty] = true
                }
            }
        }
        // Reached only when the transaction returns without throwing.
        Sync.setNeedsSync()
    }

    /**
     * Runs inside the caller's transaction and opens none of its own.
     */
    private fun categoryIds(mangaId: Int): List<Int> =
        CategoryMangaTable.select { CategoryMangaTable.manga eq mangaId }.map { it[CategoryMangaTable.category].value }
}
