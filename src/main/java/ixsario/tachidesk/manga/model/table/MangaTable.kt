/*
 * Every manga known locally, whether in the library or not; inLibrary marks the library ones,
 * which the migration queries list. Every column except dirty and commitId goes into the manga's
 * sync commit, and the id goes in as clientDataId. dirty with updateAt marks rows to push.
 */
package ixsario.tachidesk.manga.model.table

import org.jetbrains.exposed.dao.id.IntIdTable

object MangaTable : IntIdTable() {
    val url = varchar("url", 2048)
    val title = varchar("title", 512)
    val initialized = bool("initialized").default(false)
    val artist = varchar("artist", 512).nullable()
    val author = varchar("author", 512).nullable()
    val description = varchar("description", 8192).nullable()
    val genre = varchar("genre", 2048).nullable()
    val status = integer("status").default(0)
    val thumbnail_url = varchar("thumbnail_url", 2048).nullable()
    val thumbnailUrlLastFetched = long("thumbnail_url_last_fetched").default(0)
    val inLibrary = bool("in_library").default(false)
    /**
     * Defaults to true and is copied to the target manga when a manga is migrated.
     */
    val defaultCategory = bool("default_category").default(true)
    val inLibraryAt = long("in_library_at").default(0)

    /** The id of the source the manga comes from. */
    val sourceReference = long("source")
    val realUrl = varchar("real_url", 2048).nullable()
    val lastFetchedAt = long("last_fetched_at").default(0)
    val chaptersLastFetchedAt = long("chapters_last_fetched_at").default(0)
    val lastDownloadAt = long("last_download_at").default(0)
    /**
     * Stored as text, with ALWAYS_UPDATE as the default.
     */
    val updateStrategy = varchar("update_strategy", 64).default("ALWAYS_UPDATE")
    val createAt = long("create_at").default(0)
    val updateAt = long("update_at").default(0)
    val dirty = bool("dirty").default(false)
    val commitId = long("commit_id").default(0)
}
