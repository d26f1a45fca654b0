package ixsario.tachidesk.manga.impl.extension

import eu.kanade.tachiyomi.network.GET
import eu.kanade.tachiyomi.network.NetworkHelper
import eu.kanade.tachiyomi.network.awaitSuccess
import ixsario.tachidesk.cloud.impl.Sync
import ixsario.tachidesk.manga.model.table.ExtensionTable
import ixsario.tachidesk.manga.model.table.RepoTable
import ixsario.tachidesk.server.ServerConfig
import java.io.File
import mu.KotlinLogging
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update
import uy.kohesive.injekt.injectLazy

object Extension {
    private val logger = KotlinLogging.logger {}
    private val network: NetworkHelper by injectLazy()

    private fun apkFile(apkName: String) = File(ServerConfig.dataDir, "extensions/$apkName")

    /**
     * Downloads the extension's apk from its repo into the data folder and marks it installed.
     * With markDirty the install is sent to the other devices on the next sync.
     */
    suspend fun installExtension(extensionId: Int, markDirty: Boolean = true) {
        val (apkName, baseUrl) = transaction {
            val extension = ExtensionTable.select { ExtensionTable.id eq extensionId }.first()
            val repo = RepoTable.select { RepoTable.id eq extension[ExtensionTable.repoId] }.first()
            extension[ExtensionTable.apkName] to repo[RepoTable.baseUrl]
        }
        val file = apkFile(apkName)
        logger.info { "installExtension $apkName from $baseUrl into $file" }
        file.parentFile.mkdirs()
        network.client.newCall(GET("$baseUrl/apk/$apkName")).awaitSuccess().use { response ->
            file.outputStream().use { response.body!!.byteStream().copyTo(it) }
        }
        setInstalled(extensionId, true, markDirty)
    }

    /**
     * Marks the extension not installed, and with removeFile deletes its apk. With markDirty the
     * uninstall is sent to the other devices on the next sync.
     */
    fun uninstallExtensionById(extensionId: Int, removeFile: Boolean = true, markDirty: Boolean = true) {
        val apkName = transaction {
            ExtensionTable.select { ExtensionTable.id eq extensionId }.first()[ExtensionTable.apkName]
        }
        logger.info { "uninstallExtension $apkName" }
        if (removeFile) {
            apkFile(apkName).delete()
        }
        setInstalled(extensionId, false, markDirty)
    }

    private fun setInstalled(extensionId: Int, installed: Boolean, markDirty: Boolean) {
        transaction {
            ExtensionTable.update({ ExtensionTable.id eq extensionId }) {
                it[isInstalled] = installed
                if (markDirty) {
                    it[updateAt] = System.currentTimeMillis()
                    it[dirty] = true
                }
            }
        }
        if (markDirty) {
            Sync.setNeedsSync()
        }
    }
}
