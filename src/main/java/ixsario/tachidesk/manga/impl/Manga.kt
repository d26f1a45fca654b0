package ixsario.tachidesk.manga.impl

import ixsario.tachidesk.manga.model.table.MangaMetaTable
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.transactions.transaction

object Manga {
    /** The metas of each given manga, by manga id; a manga without metas is left out. */
    fun batchGetMangaMetaMap(mangaIds: List<Int>): Map<Int, Map<String, String>> =
        transaction {
            MangaMetaTable.select { MangaMetaTable.ref inList mangaIds }
                .groupBy({ it[MangaMetaTable.ref].value }, { it[MangaMetaTable.key] to it[MangaMetaTable.value] })
                .mapValues { it.value.toMap() }
        }
}
