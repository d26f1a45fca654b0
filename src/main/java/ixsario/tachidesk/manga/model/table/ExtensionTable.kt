/*
 * Extensions that each repo lists, matched by repoId and pkgName when the index is refreshed.
 * isInstalled changes when the apk is downloaded or removed, and dirty with updateAt marks the
 * change for sync.
 */
package ixsario.tachidesk.manga.model.table

import org.jetbrains.exposed.dao.id.IntIdTable

object ExtensionTable : IntIdTable() {
    val repoId = integer("repo_id").default(0)
    val pkgName = varchar("pkg_name", 256)
    val name = varchar("name", 256)
    val apkName = varchar("apk_name", 256)
    val versionName = varchar("version_name", 64)
    val versionCode = integer("version_code").default(0)
    val isInstalled = bool("is_installed").default(false)
    val isObsolete = bool("is_obsolete").default(false)
    val createAt = long("create_at").default(0)
    val updateAt = long("update_at").default(0)
    val dirty = bool("dirty").default(false)
    val commitId = long("commit_id").default(0)
}
