/*
 * End-to-end sync tests: the local server talks over HTTP and a web socket to the cloud service
 * run by TestServer. A second device is simulated by wiping the database and signing in again with
 * the same account. Tests drive sync through the endpoints, then read the database and Sync.status
 * to check what was uploaded, downloaded, merged or reported. Every test starts signed out, with
 * sync off and empty tables.
 */
package ixsario.tachidesk.cloud

import ixsario.tachidesk.Library
import ixsario.tachidesk.TestServer
import ixsario.tachidesk.TestServer.get
import ixsario.tachidesk.TestServer.post
import ixsario.tachidesk.TestServer.waitUntil
import ixsario.tachidesk.cloud.impl.Sync
import ixsario.tachidesk.cloud.model.table.ChapterSyncTable
import ixsario.tachidesk.cloud.model.table.SyncCommitTable
import ixsario.tachidesk.manga.model.table.CategoryMangaTable
import ixsario.tachidesk.manga.model.table.CategoryMetaTable
import ixsario.tachidesk.manga.model.table.CategoryTable
import ixsario.tachidesk.manga.model.table.HistoryTable
import ixsario.tachidesk.manga.model.table.MangaMetaTable
import ixsario.tachidesk.manga.model.table.MangaTable
import ixsario.tachidesk.manga.model.table.RepoTable
import ixsario.tachidesk.manga.model.table.TrackRecordTable
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.jetbrains.exposed.sql.update
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class SyncTest {
    @BeforeEach
    fun reset() = TestServer.reset()

    /** Another device: an empty database signed in with the same account, sync on. */
    private fun newDevice(email: String) {
        // Wiping also signs out, so afterwards this device holds only what the cloud sends back.
        TestServer.reset()
        post("/user/login", """{"email":"$email","password":"pw"}""")
        get("/sync/enableSync")
    }

    private fun mangaRow(id: Int) = transaction { MangaTable.select { MangaTable.id eq id }.single() }

    @Test
    fun `enableSync needs a sign-in, marks the library dirty and resets commit ids for another account`() {
        // Without a sign-in the refusal is a plain error, answered with 500 and its text.
        assertEquals(500 to "Login required", get("/sync/enableSync"))
        val mangaId = Library.manga("/m1")
        TestServer.signIn()
        assertEquals(200, get("/sync/enableSync").first)
        assertTrue(mangaRow(mangaId)[MangaTable.dirty])
        // This stands for a row already synced under the first account: commit 7, with nothing
        // pending.
        transaction { MangaTable.update { it[commitId] = 7; it[dirty] = false } }
        post("/user/logout", "{}")
        TestServer.signIn()
        get("/sync/enableSync")
        // After signing in to a new account, enableSync drops the old commit id to 0 and marks the
        // row dirty again.
        assertEquals(0L, mangaRow(mangaId)[MangaTable.commitId])
        assertTrue(mangaRow(mangaId)[MangaTable.dirty])
    }

    @Test
    fun `syncNow carries the library to another device, and a change made there back`() {
        // The first device's library touches each synced table: categories with meta, a manga in a
        // category with meta, read and bookmarked chapters, history, a tracker record and a repo.
        Library.category("Default", 0, isDefault = true)
        val fav = Library.category("Fav", 1, meta = mapOf("color" to "red"))
        val mangaId = Library.manga("/m1", categories = listOf(fav), meta = mapOf("flag" to "1"))
        val chapterId = Library.chapter(mangaId, 1, read = true)
        Library.chapter(mangaId, 2, bookmark = true, page = 3)
        Library.history(mangaId, chapterId)
        Library.trackRecord(mangaId)
        Library.repo("http://127.0.0.1:1")
        val email = TestServer.signIn()
        get("/sync/enableSync")
        assertEquals("SUCCESS", TestServer.syncNow())
        // Once uploaded and acknowledged, the manga is no longer dirty.
        assertEquals(false, mangaRow(mangaId)[MangaTable.dirty])

        newDevice(email)
        assertEquals("SUCCESS", TestServer.syncNow())
        transaction {
            val categories = CategoryTable.selectAll().associateBy { it[CategoryTable.name] }
            assertEquals(listOf(true, false), listOf("Default", "Fav").map { categories[it]!![CategoryTable.isDefault] })
            val favId = categories["Fav"]!![CategoryTable.id].value
            assertEquals("red", CategoryMetaTable.select { CategoryMetaTable.ref eq favId }.single()[CategoryMetaTable.value])
            val manga = MangaTable.selectAll().single()
            val id = manga[MangaTable.id].value
            assertEquals("/m1" to true, manga[MangaTable.url] to manga[MangaTable.inLibrary])
            assertEquals(favId, CategoryMangaTable.select { CategoryMangaTable.manga eq id }.single()[CategoryMangaTable.category].value)
            assertEquals("1", MangaMetaTable.select { MangaMetaTable.ref eq id }.single()[MangaMetaTable.value])
            // Chapters are checked in ChapterSyncTable by url; the urls still hold the first
            // device's manga id.
            val chapters = ChapterSyncTable.selectAll().associateBy { it[ChapterSyncTable.url] }
            assertTrue(chapters["/m$mangaId/c1"]!![ChapterSyncTable.isRead])
            assertEquals(3, chapters["/m$mangaId/c2"]!![ChapterSyncTable.lastPageRead])
            assertEquals("Chapter 1", HistoryTable.selectAll().single()[HistoryTable.lastChapterName])
            assertEquals("Tracked", TrackRecordTable.selectAll().single()[TrackRecordTable.title])
            assertEquals("http://127.0.0.1:1", RepoTable.selectAll().single()[RepoTable.baseUrl])
            // A current updateAt and the dirty flag make this edit the newest, so the next sync
            // uploads it.
            MangaTable.update { it[title] = "Changed"; it[updateAt] = System.currentTimeMillis(); it[dirty] = true }
        }
        assertEquals("SUCCESS", TestServer.syncNow())

        // A further fresh device sees the edit, which shows it reached the cloud.
        newDevice(email)
        assertEquals("SUCCESS", TestServer.syncNow())
        assertEquals("Changed", transaction { MangaTable.selectAll().single()[MangaTable.title] })
    }

    @Test
    fun `syncNowIfEnable answers true while sync is on and false after disableSync`() {
        // Signed out, this endpoint answers false instead of failing.
        assertEquals("""{"result":false}""", get("/sync/syncNowIfEnable").second)
        TestServer.signIn()
        get("/sync/enableSync")
        // A true answer means a sync was started, and awaitSync waits for it to end.
        val state = TestServer.awaitSync { assertEquals("""{"result":true}""", get("/sync/syncNowIfEnable").second) }
        assertEquals("SUCCESS", state)
        assertEquals(200, get("/sync/disableSync").first)
        assertEquals("""{"result":false}""", get("/sync/syncNowIfEnable").second)
    }

    @Test
    fun `the socket pushes each status change, answers STATUS and helps with other text`() {
        TestServer.signIn()
        get("/sync/enableSync")
        val messages = LinkedBlockingQueue<String>()
        val socket = TestServer.client.newWebSocket(
            Request.Builder().url("ws://127.0.0.1:4567/api/v1/sync/ws").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    messages += text
                }
            },
        )
        // A first message arrives before any sync, so the socket is open before the sync below
        // starts.
        waitUntil { messages.isNotEmpty() }
        TestServer.syncNow()
        waitUntil { messages.any { """"state":"SUCCESS"""" in it } }
        // Progress during upload is pushed as well, with a counter object.
        assertTrue(messages.any { """"state":"RUNNING","step":"UPLOAD"""" in it && """"counter":{"""" in it })
        messages.clear()
        socket.send("STATUS")
        // STATUS is answered with the current status, which is SUCCESS by now.
        assertTrue(""""state":"SUCCESS"""" in messages.poll(10, TimeUnit.SECONDS)!!)
        socket.send("HELLO")
        assertTrue(messages.poll(10, TimeUnit.SECONDS)!!.startsWith("Invalid command."))
        socket.close(1000, null)
    }

    @Test
    fun `a device clock too far from the service's fails the sync and logs the event to the host`() {
        // The appender is attached before the sync so that the host log line is caught.
        val events = TestServer.captureLog("org.zaltenor.NativeChannel")
        TestServer.signIn()
        get("/sync/enableSync")
        // The cloud's clock runs an hour (3600 s) ahead, past the 300 s the sync allows.
        TestServer.cloud.clockOffsetSeconds = 3600
        assertEquals("FAIL", TestServer.syncNow())
        val status = Sync.status.value
        assertEquals("TimeGapException", status.code)
        assertEquals(300L, status.extraInfo!!.maxDiffSeconds)
        // The times are in milliseconds: an hour is 3,600,000, so a gap above 3,500,000 shows the
        // offset was seen.
        assertTrue(status.extraInfo!!.serverTime!! - status.extraInfo!!.deviceTime!! > 3_500_000)
        waitUntil { events.list.any { "LOG_EVENT" in it.formattedMessage && "SYNC:EXEC:FAIL" in it.formattedMessage } }
    }

    @Test
    fun `from 1000 fetched commits on they wait in SyncCommitTable, then are all applied`() {
        Library.manga("/m1")
        TestServer.signIn()
        // 1005 chapter commits come from another client before this device syncs, and their names
        // hold quote and apostrophe characters that must survive storage.
        val commits = (1..1005).joinToString(",") { i ->
            """{"dataType":"Chapter","clientDataId":$i,"chapter":{"mangaUrl":"/m1","mangaSource":1,"url":"/c$i",
            "name":"Lilith's \"end\" $i","read":true,"bookmark":false,"lastPageRead":$i,"lastReadAt":0,
            "clientCreatedAt":1,"clientUpdatedAt":1}}"""
        }
        TestServer.cloudPost("/sync/push", """{"commits":[$commits]}""", TestServer.token())
        get("/sync/enableSync")
        // All 1005 commits arrive intact and SyncCommitTable is empty afterwards, so none are left
        // waiting.
        assertEquals("SUCCESS", TestServer.syncNow())
        transaction {
            assertEquals(1005, ChapterSyncTable.selectAll().count())
            val last = ChapterSyncTable.select { ChapterSyncTable.url eq "/c1005" }.single()
            assertEquals("Lilith's \"end\" 1005" to 1005, last[ChapterSyncTable.name] to last[ChapterSyncTable.lastPageRead])
            assertEquals(0, SyncCommitTable.selectAll().count())
        }
    }

    @Test
    fun `setNeedsSync brings a sync after the listener's interval, and setup restores the state`() {
        TestServer.signIn()
        get("/sync/enableSync")
        TestServer.syncNow()
        // A one-second interval, restored in finally so that later tests keep the long one.
        Sync.setListenerInterval(1)
        try {
            val mangaId = Library.manga("/auto")
            transaction { MangaTable.update { it[dirty] = true } }
            // asked again while waiting, since a request made before the restarted listener
            // listens is dropped
            waitUntil {
                Sync.setNeedsSync()
                !mangaRow(mangaId)[MangaTable.dirty]
            }
        } finally {
            Sync.setListenerInterval(TestServer.LISTENER_INTERVAL)
        }
        // Turning sync off in memory and then running setup must turn it back on from the stored
        // state.
        Sync.setEnable(false)
        Sync.setup()
        assertTrue(Sync.isEnable())
    }
}
