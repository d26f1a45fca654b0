/*
 * Applies extension sync commits received from another device through ExtensionProcessor, then
 * checks the ExtensionTable row and the apk file on disk. A Javalin server on a free local port
 * serves the files under stubs/extension-repo as the repository the commits point to. Each test
 * instance starts its own server and stops it after the test.
 */
package ixsario.tachidesk.manga

import app.tachimanga.cloud.model.dto.SyncCommitDTO
import app.tachimanga.cloud.model.dto.manga.ExtensionDTO
import io.javalin.Javalin
import io.javalin.http.staticfiles.Location
import ixsario.tachidesk.Library
import ixsario.tachidesk.TestServer
import ixsario.tachidesk.cloud.processor.ExtensionProcessor
import ixsario.tachidesk.manga.model.table.ExtensionTable
import ixsario.tachidesk.server.ServerConfig
import java.io.File
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class ExtensionTest {
    /** The stand-in extension repository, served as static files. */
    private val repository = Javalin.create { it.addStaticFiles("stubs/extension-repo", Location.EXTERNAL) }.start("127.0.0.1", 0)
    /**
     * Port 0 lets the system pick a free port, so the URL is built from the port actually bound.
     */
    private val baseUrl = "http://127.0.0.1:${repository.port()}"

    @BeforeEach
    fun reset() = TestServer.reset()

    @AfterEach
    fun stop() {
        repository.stop()
    }

    private fun commit(commitId: Long, installed: Boolean) = SyncCommitDTO().apply {
        this.commitId = commitId
        dataType = "Extension"
        extension = ExtensionDTO().apply {
            repoMetaUrl = "$baseUrl/index.min.json"
            pkgName = "standin.extension.source"
            isInstalled = installed
        }
    }

    /**
     * single() throws unless the table holds exactly one row, so the second commit must not add
     * another row.
     */
    private fun row() = transaction { ExtensionTable.selectAll().single() }

    @Test
    fun `another device's install refreshes the list and installs, its uninstall removes the apk`() {
        // The repository is registered first, and the extension row is expected to carry its id.
        val repoId = Library.repo(baseUrl)
        val apk = File(ServerConfig.dataDir, "extensions/standin-source-v1.0.apk")
        ExtensionProcessor().applyChanges(listOf(commit(1, true)), false) {}
        // A received install leaves dirty false; the name and version must come from the
        // repository, since the commit carries only the package name.
        assertEquals(listOf<Any>(repoId, "Stand-in Source", "1.0", 1, true, false), row().let {
            listOf(it[ExtensionTable.repoId], it[ExtensionTable.name], it[ExtensionTable.versionName], it[ExtensionTable.versionCode],
                it[ExtensionTable.isInstalled], it[ExtensionTable.dirty])
        })
        assertTrue(apk.readText().startsWith("Stand-in extension apk"))

        // A later commit with installed false keeps the row, clears its installed flag and deletes
        // the apk.
        ExtensionProcessor().applyChanges(listOf(commit(2, false)), false) {}
        assertFalse(row()[ExtensionTable.isInstalled])
        assertFalse(apk.exists())
    }
}
