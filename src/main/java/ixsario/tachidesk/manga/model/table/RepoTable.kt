package ixsario.tachidesk.manga.model.table

import org.jetbrains.exposed.dao.id.IntIdTable

object RepoTable : IntIdTable() {
    val type = integer("type").default(0)
    val name = varchar("name", 256)

    /** Names the repo on every device; its extension index lies under baseUrl. */
    val metaUrl = varchar("meta_url", 2048)
    val baseUrl = varchar("base_url", 2048)
    val homepage = varchar("homepage", 2048).nullable()
    val deleted = bool("deleted").default(false)

    /** In seconds, unlike the other tables. */
    val createAt = long("create_at").default(0)
    val updateAt = long("update_at").default(0)
    val dirty = bool("dirty").default(false)
    val commitId = long("commit_id").default(0)
}
