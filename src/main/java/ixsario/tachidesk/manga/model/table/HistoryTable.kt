/*
 * Reading history per manga: the last chapter read, when it was read and for how long. isDelete
 * soft-deletes a row and is sent as the commit's deleted flag. mangaId and lastChapterId are plain
 * integers, not foreign keys.
 */
package ixsario.tachidesk.manga.model.table

import org.jetbrains.exposed.dao.id.IntIdTable

object HistoryTable : IntIdTable() {
    val mangaId = integer("manga_id")
    val lastChapterId = integer("last_chapter_id").default(0)

    /** The chapter's name when it has no row here (lastChapterId 0). */
    val lastChapterName = varchar("last_chapter_name", 512).nullable()
    val lastReadAt = long("last_read_at").default(0)
    val readDuration = integer("read_duration").default(0)
    val isDelete = bool("is_delete").default(false)
    val createAt = long("create_at").default(0)
    val updateAt = long("update_at").default(0)
    val dirty = bool("dirty").default(false)
    val commitId = long("commit_id").default(0)
}
