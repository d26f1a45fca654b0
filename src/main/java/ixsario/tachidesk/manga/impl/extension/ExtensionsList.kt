/*
 * Brings the local extension table in line with the index each live repo publishes. Repo ids and
 * urls are read first; then each index is fetched and decoded, and its entries are upserted by
 * repo and package name in one transaction per repo. A failed fetch or bad JSON throws out of the
 * loop, so the remaining repos are skipped.
 */
package ixsario.tachidesk.manga.impl.extension

import eu.kanade.tachiyomi.network.GET
import eu.kanade.tachiyomi.network.NetworkHelper
import eu.kanade.tachiyomi.network.awaitSuccess
import ixsario.tachidesk.manga.model.table.ExtensionTable
import ixsario.tachidesk.manga.model.table.RepoTable
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import mu.KotlinLogging
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.statements.UpdateBuilder
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update
import org.kodein.di.DI
import org.kodein.di.conf.global
import org.kodein.di.instance
import uy.kohesive.injekt.injectLazy

object ExtensionsList {
    private val logger = KotlinLogging.logger {}
    private val network: NetworkHelper by injectLazy()
    private val json: Json by DI.global.instance()

    /** One entry of a repo's index.min.json. */
    @Serializable
    private data class ExtensionJsonObject(val name: String, val pkg: String, val apk: String, val version: String, val code: Int)

    /** Reads each live repo's extension index, then adds the extensions the repo lacks here and updates the others. */
    suspend fun fetchAndUpdateAllExtensions() {
        // The repo list is read in its own short transaction, so no transaction stays open during
        // the network calls below.
        val repos = transaction {
            RepoTable.select { RepoTable.deleted eq false }.map { it[RepoTable.id].value to it[RepoTable.baseUrl] }
        }
        for ((repoId, baseUrl) in repos) {
            // awaitSuccess throws on a non-2xx status, and use closes the response once the body
            // has been read as text.
            val body = network.client.newCall(GET("$baseUrl/index.min.json")).awaitSuccess().use { it.body!!.string() }
            val extensions = json.decodeFromString<List<ExtensionJsonObject>>(body)
            logger.info { "repo $baseUrl lists ${extensions.size} extensions" }
            val now = System.currentTimeMillis()
            transaction {
                for (extension in extensions) {
                    // One lambda fills the shared columns, so update and insert set name, apk,
                    // version name and version code the same way.
                    val fill = { it: UpdateBuilder<*> ->
                        it[ExtensionTable.name] = extension.name
                        it[ExtensionTable.apkName] = extension.apk
                        it[ExtensionTable.versionName] = extension.version
                        it[ExtensionTable.versionCode] = extension.code
                    }
                    val updated = ExtensionTable.update({
                        (ExtensionTable.repoId eq repoId) and (ExtensionTable.pkgName eq extension.pkg)
                    }) { fill(it) }
                    // No row matched this repo and package, so the entry is new. Only new rows get
                    // createAt and updateAt; existing rows keep their updateAt and dirty flag.
                    if (updated == 0) {
                        ExtensionTable.insert {
                            fill(it)
                            it[ExtensionTable.repoId] = repoId
                            it[pkgName] = extension.pkg
                            it[createAt] = now
                            it[updateAt] = now
                        }
                    }
                }
            }
        }
    }
}
