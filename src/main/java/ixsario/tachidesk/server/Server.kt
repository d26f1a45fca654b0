/*
 * Boots the server process. Settings are read from system properties, and applicationSetup
 * registers the shared Json and network helper, opens the H2 database in the data folder, creates
 * missing tables and columns, and starts sync against the cloud host. main then starts the HTTP
 * server. ServerConfig reads the properties once, on first use, so they must be set before
 * applicationSetup runs, as the test server does.
 */
package ixsario.tachidesk.server

import eu.kanade.tachiyomi.network.NetworkHelper
import ixsario.tachidesk.cloud.impl.Sync
import ixsario.tachidesk.cloud.model.table.ChapterSyncTable
import ixsario.tachidesk.cloud.model.table.SyncCommitTable
import ixsario.tachidesk.cloud.model.table.SyncStateTable
import ixsario.tachidesk.global.model.table.GlobalMetaTable
import ixsario.tachidesk.manga.model.table.CategoryMangaTable
import ixsario.tachidesk.manga.model.table.CategoryMetaTable
import ixsario.tachidesk.manga.model.table.CategoryTable
import ixsario.tachidesk.manga.model.table.ChapterTable
import ixsario.tachidesk.manga.model.table.ExtensionTable
import ixsario.tachidesk.manga.model.table.HistoryTable
import ixsario.tachidesk.manga.model.table.MangaMetaTable
import ixsario.tachidesk.manga.model.table.MangaTable
import ixsario.tachidesk.manga.model.table.RepoTable
import ixsario.tachidesk.manga.model.table.SettingTable
import ixsario.tachidesk.manga.model.table.TrackRecordTable
import java.io.File
import kotlinx.serialization.json.Json
import mu.KotlinLogging
import org.jetbrains.exposed.sql.Database
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.transactions.transaction
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.conf.global
import org.kodein.di.singleton
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.addSingleton

/** The settings, read from system properties at start (-Dtachidesk.port=4568 and so on). */
object ServerConfig {
    /**
     * toInt throws NumberFormatException on a non-numeric value, so a bad port stops start-up
     * here.
     */
    val port: Int = System.getProperty("tachidesk.port", "4567").toInt()
    /**
     * Resolved against the working directory, so the JDBC URL below always gets an absolute path.
     */
    val dataDir: File = File(System.getProperty("tachidesk.dataDir", "data")).absoluteFile
    val cloudHost: String = System.getProperty("tachidesk.cloudHost", "http://127.0.0.1:4570")
}

private val logger = KotlinLogging.logger {}

fun applicationSetup() {
    logger.info { "data folder ${ServerConfig.dataDir}, cloud host ${ServerConfig.cloudHost}" }
    // With ignoreUnknownKeys, JSON fields that have no matching property are skipped instead of
    // failing the decode.
    DI.global.addImport(DI.Module("Server") { bind<Json>() with singleton { Json { ignoreUnknownKeys = true } } })
    Injekt.addSingleton(NetworkHelper())

    ServerConfig.dataDir.mkdirs()
    // the database stays open between transactions rather than being opened again for each
    Database.connect("jdbc:h2:${ServerConfig.dataDir}/database;DB_CLOSE_DELAY=-1", "org.h2.Driver")
    transaction {
        // Only missing tables and columns are added and existing rows are kept, so this can run on
        // every start.
        SchemaUtils.createMissingTablesAndColumns(
            SettingTable, GlobalMetaTable, RepoTable, ExtensionTable, CategoryTable, MangaTable, CategoryMangaTable,
            CategoryMetaTable, MangaMetaTable, ChapterTable, HistoryTable, TrackRecordTable,
            SyncStateTable, SyncCommitTable, ChapterSyncTable,
        )
    }

    // The host must be set before setup so that sync talks to the configured service.
    Sync.setApiHost(ServerConfig.cloudHost)
    Sync.setup()
}

fun main() {
    applicationSetup()
    JavalinSetup.javalinSetup()
}
