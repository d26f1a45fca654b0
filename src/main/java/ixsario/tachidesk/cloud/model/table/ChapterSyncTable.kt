package ixsario.tachidesk.cloud.model.table

import org.jetbrains.exposed.dao.id.IntIdTable

/**
 * Reading state of chapters that another device synced and that have no row in ChapterTable here.
 */
object ChapterSyncTable : IntIdTable() {
    val url = varchar("url", 2048)
    val mangaId = integer("manga_id")
    val name = varchar("name", 512)
    val isRead = bool("read").default(false)
    val isBookmarked = bool("bookmark").default(false)
    val lastPageRead = integer("last_page_read").default(0)
    val lastReadAt = long("last_read_at").default(0)
    val createAt = long("create_at").default(0)
    val updateAt = long("update_at").default(0)
    val dirty = bool("dirty").default(false)
    val commitId = long("commit_id").default(0)
}
