/*
 * Declares an Exposed table, keyed by an auto-incremented int id, that holds a manga's record on a
 * remote tracker: remote id, title, progress, status, score and dates. It also carries create and
 * update times, a delete flag, a dirty flag and a commit id.
 */
package ixsario.tachidesk.manga.model.table

import org.jetbrains.exposed.dao.id.IntIdTable

object TrackRecordTable : IntIdTable() {
    val mangaId = integer("manga_id")
    val syncId = integer("sync_id")
    val remoteId = integer("remote_id")
    /**
     * The only nullable column; every column with a default may be left out on insert, as
     * Library.trackRecord does.
     */
    val libraryId = integer("library_id").nullable()
    val title = varchar("title", 512)
    val lastChapterRead = double("last_chapter_read").default(0.0)
    val totalChapters = integer("total_chapters").default(0)
    val status = integer("status").default(0)
    val score = double("score").default(0.0)
    val remoteUrl = varchar("remote_url", 2048)
    val startDate = long("start_date").default(0)
    val finishDate = long("finish_date").default(0)
    val isDelete = bool("is_delete").default(false)
    val createAt = long("create_at").default(0)
    val updateAt = long("update_at").default(0)
    val dirty = bool("dirty").default(false)
    val commitId = long("commit_id").default(0)
}
