package ixsario.tachidesk

import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import ixsario.tachidesk.cloud.impl.CloudUser
import ixsario.tachidesk.cloud.impl.Sync
import ixsario.tachidesk.cloud.model.table.ChapterSyncTable
import ixsario.tachidesk.cloud.model.table.SyncCommitTable
import ixsario.tachidesk.cloud.model.table.SyncStateTable
import ixsario.tachidesk.cloud.repository.CloudUserPreferences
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
import ixsario.tachidesk.server.JavalinSetup
import ixsario.tachidesk.server.applicationSetup
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.jetbrains.exposed.sql.deleteAll
import org.jetbrains.exposed.sql.transactions.transaction
import org.slf4j.LoggerFactory
import standin.cloud.CloudService

/** One server for the whole run, on the default port, with the cloud stand-in on a port of its own. */
object TestServer {
    const val API = "http://127.0.0.1:4567/api/v1"
    const val LISTENER_INTERVAL = 3600
    val cloud = CloudService()
    val cloudPort = cloud.start(0).port()
    val client = OkHttpClient()
    private val emails = AtomicInteger()

    init {
        System.setProperty("tachidesk.dataDir", Files.createTempDirectory("tachidesk-test").toString())
        System.setProperty("tachidesk.cloudHost", "http://127.0.0.1:$cloudPort")
        applicationSetup()
        JavalinSetup.javalinSetup()
        // a sync runs when a test asks for it, not when the listener's timer comes round in a later test
        Sync.setListenerInterval(LISTENER_INTERVAL)
    }

    fun get(path: String): Pair<Int, String> = call(Request.Builder().url(API + path))

    fun post(path: String, body: String): Pair<Int, String> =
        call(Request.Builder().url(API + path).post(body.toRequestBody("application/json".toMediaType())))

    /** A call straight to the cloud stand-in, as another device signed in with token would make it. */
    fun cloudPost(path: String, body: String, token: String): String =
        call(
            Request.Builder().url("http://127.0.0.1:$cloudPort/api$path").header("X-TOKEN", token)
                .post(body.toRequestBody("application/json".toMediaType())),
        ).second

    private fun call(request: Request.Builder) = client.newCall(request.build()).execute().use { it.code to it.body!!.string() }

    /** A signed-out server with an empty database; sync is off and the cloud clock is right. */
    fun reset() {
        runBlocking { CloudUser.logout(CloudUser.UserLogoutInput()) }
        cloud.clockOffsetSeconds = 0
        transaction {
            listOf(
                CategoryMangaTable, CategoryMetaTable, MangaMetaTable, ChapterTable, HistoryTable, TrackRecordTable,
                CategoryTable, MangaTable, ExtensionTable, RepoTable, GlobalMetaTable, SettingTable, SyncStateTable,
                SyncCommitTable, ChapterSyncTable,
            ).forEach { it.deleteAll() }
        }
    }

    fun newEmail() = "user${emails.incrementAndGet()}-${System.nanoTime()}@x.test"

    /** Registers a new account on the stand-in and signs this server in with it. */
    fun signIn(email: String = newEmail()): String {
        check(post("/user/register", """{"email":"$email","password":"pw"}""").first == 200)
        return email
    }

    fun token(): String = CloudUserPreferences.token!!

    /** Asks for a sync as the user does and waits for it to end; answers the last status. */
    fun syncNow() = awaitSync { check(get("/sync/syncNow").first == 200) }

    fun awaitSync(start: () -> Unit): String {
        start()
        waitUntil { Sync.status.value.state in setOf("SUCCESS", "FAIL") }
        return Sync.status.value.state
    }

    fun waitUntil(seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    fun captureLog(name: String): ListAppender<ILoggingEvent> =
        ListAppender<ILoggingEvent>().also {
            it.start()
            (LoggerFactory.getLogger(name) as Logger).addAppender(it)
        }
}
