/*
 * Chapters of a manga with their reading state; deleting the manga cascades to its chapters.
 * chapterNumber defaults to -1, and migration matches chapters across manga by it. Writes that
 * must reach other devices set dirty and updateAt.
 */
package ixsario.tachidesk.manga.model.table

import org.jetbrains.exposed.dao.id.IntIdTable
import org.jetbrains.exposed.sql.ReferenceOption

object ChapterTable : IntIdTable() {
    val url = varchar("url", 2048)
    val name = varchar("name", 512)
    val chapterNumber = float("chapter_number").default(-1f)
    val isRead = bool("read").default(false)
    val isBookmarked = bool("bookmark").default(false)
    val lastPageRead = integer("last_page_read").default(0)
    val lastReadAt = long("last_read_at").default(0)
    val manga = reference("manga", MangaTable, ReferenceOption.CASCADE)
    val createAt = long("create_at").default(0)
    val updateAt = long("update_at").default(0)
    val dirty = bool("dirty").default(false)
    val commitId = long("commit_id").default(0)
}
