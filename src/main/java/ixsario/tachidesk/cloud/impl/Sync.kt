/*
 * Coordinates cloud sync by running a SyncWorker over the data-type processors on a one-thread
 * coroutine scope and publishing progress as a StateFlow of SyncStatus. setup reads the stored
 * state and, when sync is enabled, starts a listener that samples a notify flow, so repeated
 * setNeedsSync calls collapse into one syncNow per interval. syncNow checks login and launches
 * sync, which an atomic flag keeps to one run at a time. A run records lastSyncAt on success or
 * reports FAIL with a code and message. Enabling and disabling go through SyncInit and refresh the
 * status.
 */
package ixsario.tachidesk.cloud.impl

import app.tachimanga.cloud.enums.DataType
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.newFixedThreadPoolContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.sample
import mu.KotlinLogging
import ixsario.tachidesk.cloud.model.exception.ServerException
import ixsario.tachidesk.cloud.model.exception.SyncCode
import ixsario.tachidesk.cloud.model.exception.SyncException
import ixsario.tachidesk.cloud.processor.CategoryProcessor
import ixsario.tachidesk.cloud.processor.ChapterProcessor
import ixsario.tachidesk.cloud.processor.DataProcessor
import ixsario.tachidesk.cloud.processor.ExtensionProcessor
import ixsario.tachidesk.cloud.processor.HistoryProcessor
import ixsario.tachidesk.cloud.processor.MangaProcessor
import ixsario.tachidesk.cloud.processor.RepoProcessor
import ixsario.tachidesk.cloud.processor.TrackRecordProcessor
import ixsario.tachidesk.cloud.remote.network.ApiClient
import ixsario.tachidesk.cloud.repository.SyncStateRepository
import ixsario.tachidesk.cloud.util.UUIDUtils
import ixsario.tachidesk.cloud.websocket.SyncStatus
import ixsario.tachidesk.cloud.worker.SyncInit
import ixsario.tachidesk.cloud.worker.SyncWorker
import ixsario.tachidesk.manga.impl.util.LogEvent

object Sync {
    private val logger = KotlinLogging.logger {}

    /**
     * Handed whole to each new SyncWorker, keyed by the seven data types it can process.
     */
    val processorMap: Map<DataType, DataProcessor> = mapOf(
        DataType.Repo to RepoProcessor(),
        DataType.Extension to ExtensionProcessor(),
        DataType.Category to CategoryProcessor(),
        DataType.Manga to MangaProcessor(),
        DataType.Chapter to ChapterProcessor(),
        DataType.History to HistoryProcessor(),
        DataType.TrackRecord to TrackRecordProcessor(),
    )

    /**
     * Every coroutine in the scope shares this one thread. Because sync suspends, the syncing
     * flag, not the thread, is what stops two runs from overlapping.
     */
    private val dispatcher = newFixedThreadPoolContext(1, "Sync")
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so the listener survives a
     * failed sync.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    // sync requests are sampled, so a burst of them leads to a single sync
    private val notifyFlow = MutableSharedFlow<Unit>(
        replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * sample passes at most one signal per interval. With 5 seconds, ten setNeedsSync calls inside
     * one window give a single syncNow.
     */
    private var sampleInterval = 5.seconds

    // sync func state
    private var enable = false
    /**
     * True only while the body of sync runs, set and cleared by sync itself.
     */
    private val syncing = AtomicBoolean(false)
    /**
     * Guards startListener and stopListener, so each start pairs with one stop.
     */
    private val listening = AtomicBoolean(false)

    /**
     * Epoch millis, loaded from stored state in setup and otherwise set only after a worker run
     * finishes without throwing.
     */
    private var lastSyncAt: Long? = null
    /**
     * In setup this becomes true only when a stored state exists with enable false. A missing
     * state leaves it false.
     */
    private var enableBefore = false

    /**
     * Non-null only during a run, so updateStatus reports a counter only while syncing.
     */
    private var worker: SyncWorker? = null

    private var message: String = ""
    private var code: String = ""

    private val _status = MutableStateFlow(SyncStatus("INIT"))
    val status: StateFlow<SyncStatus> = _status.asStateFlow()

    private var listenerJob: Job? = null

    /**
     * lastSyncAt, counter, enable and enableBefore always come from this object, overriding
     * whatever the caller's status carried.
     */
    fun updateStatus(status: SyncStatus) {
        val newStatus = status.copy(
            lastSyncAt = lastSyncAt,
            counter = worker?.buildCounter(),
            enable = enable,
            enableBefore = enableBefore,
        )
        logger.info { "[SYNC]updateStatus, status:$newStatus" }
        _status.value = newStatus
    }

    fun setup() {
        logger.info { "Sync setup" }
        val state = SyncStateRepository.queryState()
        enable = state?.enable == true
        enableBefore = state?.enable == false
        if (!enable) {
            logger.info { "Sync is not enable" }
            updateStatus(SyncStatus("INIT"))
            return
        }
        lastSyncAt = state?.lastSyncTime
        updateStatus(SyncStatus("INIT"))
        startListener()
    }

    private fun startListener() {
        if (!listening.compareAndSet(false, true)) {
            logger.info { "already started listener" }
            return
        }
        logger.info { "start sync listener and timer" }
        // Each signal is handled in its own try, so an exception from syncNow, such as
        // LoginRequired, is logged and the collection keeps running.
        listenerJob = scope.launch {
            notifyFlow.sample(sampleInterval).collect {
                try {
                    syncNow()
                } catch (e: Exception) {
                    logger.error(e) { "notifyFlow collect err" }
                }
            }
        }
    }

    private fun stopListener() {
        if (!listening.compareAndSet(true, false)) {
            logger.info { "listener not start" }
            return
        }
        logger.info { "stopListener" }
        listenerJob?.cancel()
    }

    /**
     * A value of zero or less leaves the listener stopped and keeps the old interval. For example,
     * 30 restarts sampling at 30 seconds.
     */
    fun setListenerInterval(interval: Int) {
        val prev = sampleInterval
        val curr = interval.seconds
        logger.info { "restartListener $prev -> $curr" }
        stopListener()
        if (interval > 0) {
            sampleInterval = curr
            startListener()
        }
    }

    /**
     * Neither enable nor the listener changes here; setEnable does that separately.
     */
    fun enableSync() {
        if (CloudUser.isLogin()) {
            val email = CloudUser.getEmail() ?: throw SyncException(SyncCode.LoginRequired)
            SyncInit.enableSync(email)
            updateStatus(SyncStatus("INIT"))
            enableBefore = true
        } else {
            throw SyncException(SyncCode.LoginRequired)
        }
    }

    fun disableSync() {
        if (!enable) {
            logger.info { "sync is not enable, skip disable" }
            return
        }
        if (CloudUser.isLogin()) {
            val email = CloudUser.getEmail() ?: throw SyncException(SyncCode.LoginRequired)
            disableSyncByEmail(email)
        } else {
            throw SyncException(SyncCode.LoginRequired)
        }
    }

    fun disableSyncByEmail(email: String) {
        SyncInit.disableSync(email)
        updateStatus(SyncStatus("INIT"))
    }

    fun setEnable(e: Boolean) {
        logger.info { "setEnable to $e, prev:$enable" }
        enable = e
        if (e) {
            startListener()
        }
    }

    fun isEnable(): Boolean {
        return enable
    }

    fun syncNow() {
        if (!CloudUser.isLogin()) {
            throw SyncException(SyncCode.LoginRequired)
        }
        updateStatus(SyncStatus("RUNNING"))
        logger.info { "syncNow..." }
        // syncNow returns at once. Failures inside sync are only logged and sent to LogEvent,
        // never thrown back to the caller.
        scope.launch {
            try {
                sync()
            } catch (e: Exception) {
                logger.error(e) { "sync error" }
                LogEvent.log("SYNC:EXEC:FAIL", mapOf("error" to (e.message ?: ""), "x" to e.javaClass.simpleName))
            }
        }
    }

    suspend fun sync() {
        logger.info { "sync..." }
        // A call made while a run is active returns without syncing.
        if (!syncing.compareAndSet(false, true)) {
            logger.info { "Syncing in progress, skip" }
            return
        }

        try {
            updateStatus(SyncStatus("RUNNING"))
            val uuid = UUIDUtils.generateUUID()
            worker = SyncWorker(uuid, processorMap)
            worker?.start()
            lastSyncAt = System.currentTimeMillis()
            updateStatus(SyncStatus("SUCCESS"))
        } catch (e: Exception) {
            message = e.message ?: ""
            code = when (e) {
                is SyncException -> e.code.name
                is ServerException -> e.code
                else -> e.javaClass.simpleName
            }
            updateStatus(
                SyncStatus(
                    "FAIL",
                    message = message,
                    code = code,
                    extraInfo = if (e is SyncException) e.extra else null,
                ),
            )
            // Rethrown after the FAIL status so the launching coroutine in syncNow logs the
            // failure event.
            throw e
        } finally {
            // Runs on both the success and failure paths, so the next call can claim the flag.
            worker = null
            syncing.set(false)
        }
    }

    fun setNeedsSync(immediate: Boolean = false) {
        if (!enable) {
            return
        }
        logger.info { "setNeedsSync immediate=$immediate" }
        if (immediate) {
            syncNow()
        } else {
            // The buffer holds one signal and drops the oldest on overflow, so pending requests
            // merge before sampling.
            scope.launch { notifyFlow.emit(Unit) }
        }
    }

    /**
     * Returns true when a run was requested. If a run starts between this check and sync, sync
     * still skips it. syncNow can throw LoginRequired.
     */
    fun syncNowIfPossible(): Boolean {
        if (enable && !syncing.get()) {
            syncNow()
            return true
        }
        return false
    }

    fun setApiHost(targetHost: String) {
        ApiClient.setHost(targetHost)
    }
}
