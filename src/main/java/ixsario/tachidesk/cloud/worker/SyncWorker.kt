/*
 * Runs one sync pass between local data and the cloud: it downloads remote commits, pushes local
 * changes per data type, then downloads again when a push showed that the server had moved ahead.
 * Downloaded commits gather in the in-memory commits list and move to the commit table once 1000
 * or more pile up, after which each DataProcessor in processorMap applies them by data type.
 * Progress counters in the fields are updated as batches arrive and are read through buildCounter,
 * with each change announced through Sync.updateStatus. start must be the entry point, since the
 * upload step builds on the max commit id that the download step saved.
 */
package ixsario.tachidesk.cloud.worker

import app.tachimanga.cloud.enums.DataType
import app.tachimanga.cloud.model.dto.SyncCommitDTO
import app.tachimanga.cloud.model.request.SyncFetchRequest
import app.tachimanga.cloud.model.request.SyncGetStateRequest
import app.tachimanga.cloud.model.request.SyncPushRequest
import app.tachimanga.cloud.model.response.SyncFetchResult
import app.tachimanga.cloud.model.response.SyncGetStateResult
import mu.KotlinLogging
import kotlin.math.abs
import ixsario.tachidesk.cloud.impl.Sync
import ixsario.tachidesk.cloud.model.exception.SyncCode
import ixsario.tachidesk.cloud.model.exception.SyncException
import ixsario.tachidesk.cloud.processor.DataProcessor
import ixsario.tachidesk.cloud.remote.client.SyncClient
import ixsario.tachidesk.cloud.remote.network.ApiClient
import ixsario.tachidesk.cloud.repository.SyncCommitRepository
import ixsario.tachidesk.cloud.repository.SyncStateRepository
import ixsario.tachidesk.cloud.websocket.SyncCounter
import ixsario.tachidesk.cloud.websocket.SyncExtraInfo
import ixsario.tachidesk.cloud.websocket.SyncState
import ixsario.tachidesk.cloud.websocket.SyncStatus
import ixsario.tachidesk.cloud.websocket.SyncStep

/**
 * traceId is passed on every remote call; processorMap decides which data types take part, since
 * types without a processor are skipped in counting, applying and pushing.
 */
class SyncWorker(
    private val traceId: String,
    private val processorMap: Map<DataType, DataProcessor>,
) {

    private val logger = KotlinLogging.logger {}

    /**
     * Set during upload once a push result's userMaxCommitId differs from the locally expected id,
     * and never reset. From then on download and apply counts go to the fields ending in 2, and
     * downloadChangesAgainIfNeeded runs a step sync.
     */
    private var isBehind = false

    /**
     * Buffer of fetched commits shared by fetchCommits and applyCommits; emptied once moved to the
     * database or applied.
     */
    private val commits = mutableListOf<SyncCommitDTO>()
    /**
     * Passed to each processor's applyChanges; true only when downloadChanges chose a full sync,
     * and reset before the second download.
     */
    private var fullSync = false
    /**
     * True once the buffer reached 1000 commits and was moved into the commit table, which makes
     * applyCommits read from the database instead of memory.
     */
    private var inDatabase = false
    private var downloadedSize = 0
    /**
     * Null until the first fetch or the no-change path sets it, so buildCounter reports no
     * download total before then.
     */
    private var downloadRemainSize: Int? = null
    private var appliedSize = 0

    private var downloadedSize2 = 0
    private var downloadRemainSize2: Int? = null
    private var appliedSize2 = 0

    /**
     * Null until countChanges finds at least one processor; afterwards the sum of every
     * processor's pending change count.
     */
    private var uploadTotalSize: Int? = null
    private var uploadedSize = 0


    companion object {
        private const val FETCH_BATCH_SIZE = 200
        private const val APPLY_BATCH_SIZE = 200
        private const val PUSH_BATCH_SIZE = 100
    }

    /**
     * Order matters: the download saves the server's max commit id locally, and sendChanges0 adds
     * pushed counts to it when deciding whether the server moved ahead; the last step does nothing
     * unless that happened. Any SyncException, such as sync being switched off, ends the pass at
     * once.
     */
    suspend fun start() {
        checkSyncEnable()

        // =========================================
        // start
        // =========================================
        logger.info { "SyncWorker start, traceId=$traceId" }
        notifyClient(SyncState.RUNNING, SyncStep.DOWNLOAD)
        downloadChanges()

        notifyClient(SyncState.RUNNING, SyncStep.UPLOAD)
        sendChanges()

        notifyClient(SyncState.RUNNING, SyncStep.DOWNLOAD_AGAIN)
        downloadChangesAgainIfNeeded()
    }

    /**
     * Publishes only the state and step names through Sync; the counters are not passed here.
     */
    private fun notifyClient(state: SyncState, step: SyncStep) {
        Sync.updateStatus(SyncStatus(state.name, step.name))
    }

    private fun checkSyncEnable() {
        if (!Sync.isEnable()) {
            throw SyncException(SyncCode.SyncNotEnable)
        }
    }

    // ==================================================
    // download changes:
    // 1. get local state and remote state,
    // if the remote max commit id is equal to the local max commit id,
    // set the last sync time to the server timestamp to the local state(just return empty and update local state).
    // otherwise, do a full sync or a step sync
    // ==================================================

    private suspend fun downloadChanges() {
        logger.info { "####### 1. downloadChanges" }
        // 1. query the local state
        val localState = SyncStateRepository.queryState()!!
        logger.info { "localState=$localState" }

        // 2. query the remote state
        val remoteState = queryRemoteState()
        logger.info { "remoteState=$remoteState" }

        // 3. check device time
        checkDeviceTime(remoteState)

        // 4. check full sync
        if (localState.maxCommitId != 0L &&
            localState.lastSyncTime >= remoteState.fullSyncBefore
        ) {
            // Reached only when the local max commit id is nonzero and the last sync time is no
            // earlier than fullSyncBefore; e.g. lastSyncTime 500 with fullSyncBefore 800 takes the
            // full sync branch instead. Here differing ids fetch only commits after the local id.
            if (localState.maxCommitId != remoteState.maxCommitId) {
                // 4.1 not full sync
                stepSync(localState.maxCommitId)
            } else {
                // 4.2 no need sync, just update local state
                logger.info { "same max commit id, so no need sync" }
                // Zero remaining makes buildCounter report a download total equal to the
                // downloaded count, here zero.
                this.downloadRemainSize = 0
                updateLastSyncTime(remoteState.serverTimestamp!!)
            }
        } else {
            // 5. full sync
            fullSync = true
            // The flag is set before fetching so the fetch logs and every applyChanges call see
            // it.
            fullSync()
        }

        logger.info { "####### 1. downloadChanges done. changes=$downloadedSize #######" }
    }

    /**
     * Integer division truncates the millisecond gap toward zero in seconds; with maxDiffSeconds
     * 300, a device 400 s behind gives diff -400, abs 400 > 300, and the pass fails with both
     * times attached. A gap of exactly 300 s still passes.
     */
    private fun checkDeviceTime(remoteState: SyncGetStateResult) {
        val serverTimestamp = remoteState.serverTimestamp!!
        val localTime = System.currentTimeMillis()
        val diffWithServer = (localTime - serverTimestamp) / 1000
        logger.info { "serverTimestamp=$serverTimestamp, localTime=$localTime, diff=$diffWithServer" }
        if (abs(diffWithServer) > remoteState.maxDiffSeconds) {
            val extraInfo = SyncExtraInfo(
                serverTime = serverTimestamp,
                deviceTime = localTime,
                maxDiffSeconds = remoteState.maxDiffSeconds,
            )
            throw SyncException(SyncCode.TimeGapException, extra = extraInfo)
        }
    }

    /**
     * When the upload never set isBehind, the second remaining count becomes zero so the second
     * total reads as complete. Otherwise inDatabase and fullSync are reset and a step sync runs
     * from the max commit id saved earlier, fetching only newer commits.
     */
    private suspend fun downloadChangesAgainIfNeeded() {
        if (!isBehind) {
            downloadRemainSize2 = 0
            return
        }
        inDatabase = false
        fullSync = false
        logger.info { "####### 3. downloadChangesAgainIfNeeded" }
        val localState = SyncStateRepository.queryState()!!
        stepSync(localState.maxCommitId)
        logger.info { "####### 3. downloadChangesAgainIfNeeded done. changes=$downloadedSize2 #######" }
    }

    // ==================================================
    // base function
    // ==================================================

    private suspend fun queryRemoteState(): SyncGetStateResult {
        val request = SyncGetStateRequest()
        request.callerInfo = ApiClient.buildCallerInfo()
        return SyncClient.getState(request, traceId)
    }

    // ==================================================
    // CASE 1: full sync
    // fetch: start_commit_id=0, batch_size=200, until no commits remain
    // apply: process the fetched commits (kept in db once there are 1000 or more)
    //      - update local user max commit id and last sync timestamp from the last fetch result
    // ==================================================
    private suspend fun fullSync() {
        logger.info { "fullSync..." }
        try {
            // Start id 0 fetches the whole commit history.
            fetchAndApply(0)
        } catch (e: Exception) {
            logger.error(e) { "fullSync err" }
            throw e
        } finally {
            logger.info { "fullSync done" }
        }
    }

    // ==================================================
    // CASE 2: step sync
    // local: user max commit id
    // fetch: start_commit_id=user_max_commit_id, batch_size=200, until no commits remain
    // apply: process the fetched commits (kept in db once there are 1000 or more)
    //      - update local user max commit id and last sync timestamp from the last fetch result
    // ==================================================
    private suspend fun stepSync(startCommitId: Long) {
        logger.info { "stepSync..." }
        try {
            fetchAndApply(startCommitId)
        } catch (e: Exception) {
            logger.error(e) { "stepSync err" }
            throw e
        } finally {
            logger.info { "stepSync done" }
        }
    }

    /**
     * The state is saved only after every commit is applied, from the last fetch result, so a
     * failure in fetching or applying leaves the stored max commit id and sync time as they were.
     */
    private suspend fun fetchAndApply(startCommitId: Long) {
        val lastFetchResult = fetchCommits(startCommitId)
        applyCommits()
        saveSyncState(lastFetchResult)
    }

    /**
     * Pages forward from initCommitId, each request starting at the previous batch's
     * batchMaxCommitId, until commitsRemaining is null or zero; that final result is returned for
     * saveSyncState. Example: 450 commits at 200 per batch take three requests reporting 250, 50
     * and 0 remaining.
     */
    private suspend fun fetchCommits(initCommitId: Long): SyncFetchResult {
        logger.info { "####### 1.1 fetchCommits fullSync=$fullSync" }

        var startCommitId = initCommitId
        while (true) {
            logger.info { "fetchCommits startCommitId=$startCommitId fullSync=$fullSync" }
            // Checked per batch so disabling sync stops a long download between requests.
            checkSyncEnable()
            val request = SyncFetchRequest()
            request.startCommitId = startCommitId
            request.batchSize = FETCH_BATCH_SIZE
            request.callerInfo = ApiClient.buildCallerInfo()
            val result = SyncClient.fetch(request, traceId)
            if (!result.commits.isNullOrEmpty()) {
                commits.addAll(result.commits)
            }
            saveCommitIfNeeded()
            logger.info { "fetchCommits commitsRemaining=${result.commitsRemaining}" }
            updateDownloadSize(result)

            if (result.commitsRemaining != null && result.commitsRemaining != 0L) {
                logger.info { "fetchCommits nextStartCommitId=${result.batchMaxCommitId}" }
                startCommitId = result.batchMaxCommitId
            } else {
                logger.info { "fetchCommits done" }
                return result
            }
        }
    }

    /**
     * Null sizes count as zero and the remaining count is narrowed to Int. Counts go to the second
     * set once isBehind is true.
     */
    private fun updateDownloadSize(result: SyncFetchResult) {
        val size = result.commits?.size?: 0
        val rSize = result.commitsRemaining?.toInt()?: 0
        if (!isBehind) {
            this.downloadedSize += size
            this.downloadRemainSize = rSize
        } else {
            this.downloadedSize2 += size
            this.downloadRemainSize2 = rSize
        }
        notifyClient(SyncState.RUNNING, SyncStep.DOWNLOAD)
    }

    /**
     * The first time the buffer holds 1000 or more commits the commit table is cleared, and from
     * then on each call writes the whole buffer there and empties it; e.g. at 200 per batch the
     * fifth fetch moves 1000 commits, and each later batch is stored as it arrives. Below the
     * threshold nothing is written.
     */
    private fun saveCommitIfNeeded() {
        if (!inDatabase && commits.size >= 1000) {
            inDatabase = true
            SyncCommitRepository.clearCommitsInDatabase()
        }
        if (!inDatabase) {
            logger.info { "saveCommitIfNeeded skip" }
            return
        }
        SyncCommitRepository.saveCommits(commits)
        commits.clear()
    }

    private fun applyCommits() {
        logger.info { "####### 1.2 applyCommits ============" }
        if (inDatabase) {
            applyDatabaseCommits()
        } else {
            applyMemoryCommits()
        }
    }

    /**
     * Each data type's processor receives the buffered commits whose dataType string matches the
     * enum name, in DataType order; commits of types without a processor are not applied. The
     * buffer is cleared in finally, even if a processor throws.
     */
    private fun applyMemoryCommits() {
        logger.info { "applyMemoryCommits, size=${commits.size}" }
        if (commits.isEmpty()) {
            logger.info { "commits is empty, skip" }
            return
        }
        checkSyncEnable()
        try {
            for (dataType in DataType.values()) {
                val processor = processorMap[dataType]
                processor?.let {
                    val list = commits.filter { it.dataType == dataType.name }
                    logger.info { "processChanges for $dataType... size=${list.size}" }
                    if (list.isNotEmpty()) {
                        it.applyChanges(list, fullSync) { size -> updateAppliedCount(size) }
                    }
                    logger.info { "processChanges for $dataType done" }
                }
            }
        } finally {
            commits.clear()
        }
    }

    /**
     * queryCommits returns a page and the next start id; paging goes on while the page is
     * non-empty and a next id is given. The commit table is cleared in finally, so a failed apply
     * leaves no stored commits behind.
     */
    private fun applyDatabaseCommits() {
        logger.info { "applyDatabaseCommits, size=${if (!isBehind) downloadedSize else downloadedSize2}" }
        try {
            for (dataType in DataType.values()) {
                val processor = processorMap[dataType]
                processor?.let {
                    var startId = 0
                    while (true) {
                        checkSyncEnable()
                        val pair = SyncCommitRepository.queryCommits(dataType, startId, APPLY_BATCH_SIZE)
                        val list = pair.first
                        logger.info { "processChanges for $dataType... startId=$startId size=${list.size}" }
                        if (list.isNotEmpty()) {
                            it.applyChanges(list, fullSync) { size -> updateAppliedCount(size) }
                            if (pair.second != null) {
                                startId = pair.second!!
                                continue
                            }
                        }
                        logger.info { "processChanges for $dataType done" }
                        break
                    }
                }
            }
        } finally {
            SyncCommitRepository.clearCommitsInDatabase()
        }
    }

    /**
     * Called back by processors after each applied chunk, so the apply progress moves within a
     * batch.
     */
    private fun updateAppliedCount(size: Int) {
        if (!isBehind) {
            this.appliedSize += size
        } else {
            this.appliedSize2 += size
        }
        notifyClient(SyncState.RUNNING, SyncStep.DOWNLOAD)
    }

    private fun updateLastSyncTime(serverTimestamp: Long) {
        logger.info { "updateLastSyncAt: $serverTimestamp" }
        SyncStateRepository.update(serverTimestamp)
    }

    /**
     * Both the sync time and the max commit id come from the final fetch page only.
     */
    private fun saveSyncState(lastFetchResult: SyncFetchResult) {
        logger.info { "####### 1.3 saveSyncState: lastSyncTime=${lastFetchResult.serverTimestamp}, maxCommitId=${lastFetchResult.userMaxCommitId}" }
        SyncStateRepository.update(lastFetchResult.serverTimestamp, lastFetchResult.userMaxCommitId)
    }

    // ==================================================
    // CASE 3: local commits to remote
    // for each data type
    //      - fetch local commits, limit=100
    //      - if has local commits
    //          - push data
    //          - update local actual commit id if needed
    //          - update local max commit id, or mark as behind if the server max commit id differs
    //      - repeat until fewer than 100 commits are fetched
    // ==================================================
    private suspend fun sendChanges() {
        logger.info { "####### 2. sendChanges... uploadTotalSize=$uploadTotalSize" }
        try {
            countChanges()
            sendChanges0()
        } catch (e: Exception) {
            logger.error(e) { "####### 2. sendChanges err" }
            throw e
        }  finally {
            logger.info { "####### 2. sendChanges done, changes=$uploadedSize #######" }
        }
    }

    /**
     * Totals are summed once before pushing so the upload progress has a denominator; each count
     * is narrowed to Int.
     */
    private fun countChanges() {
        for (dataType in DataType.values()) {
            val processor = processorMap[dataType]
            processor?.let {
                val size = it.countChanges()
                this.uploadTotalSize = (uploadTotalSize?: 0) + size.toInt()
                notifyClient(SyncState.RUNNING, SyncStep.UPLOAD)
            }
        }
    }

    /**
     * Pages each data type's pending changes by clientDataId, pushing at most 100 per request; a
     * page shorter than 100 ends the type, while a full page continues from its last clientDataId.
     * Example: 250 changes push as 100, 100 and 50; exactly 100 needs one more fetch that comes
     * back empty.
     */
    private suspend fun sendChanges0() {
        for (dataType in DataType.values()) {
            val processor = processorMap[dataType] ?: continue
            var startId = 0
            while (true) {
                checkSyncEnable()
                logger.info { "fetchChanges for $dataType... startId=$startId, batchSize=$PUSH_BATCH_SIZE"  }
                val commits = processor.fetchChanges(startId, PUSH_BATCH_SIZE)
                if (commits.isEmpty()) {
                    logger.info { "fetchChanges for $dataType commits is empty, skip" }
                    break
                }
                logger.info { "fetchChanges for $dataType size=${commits.size}" }

                logger.info { "push changes for $dataType..." }
                val request = SyncPushRequest()
                request.callerInfo = ApiClient.buildCallerInfo()
                request.commits = commits
                val result = SyncClient.push(request, traceId)
                logger.info { "push changes for $dataType done" }

                logger.info { "updateCommitId for $dataType... size=${result.results?.size}" }
                if (!result.results.isNullOrEmpty()) {
                    // associateBy keeps the last commit for a repeated clientDataId; the processor
                    // matches the server results to local commits through this map.
                    processor.updateCommitId(commits.associateBy { it.clientDataId }, result.results)
                }
                logger.info { "updateCommitId for $dataType done" }
                uploadedSize += commits.size
                notifyClient(SyncState.RUNNING, SyncStep.UPLOAD)

                // The expected server id assumes each pushed commit raises the max commit id by
                // one: local 40 plus 100 pushed expects 140. A match saves 140 with no sync time;
                // a mismatch or a missing userMaxCommitId sets isBehind, after which no further id
                // is saved here and the second download catches up.
                val localState = SyncStateRepository.queryState()!!
                val maxCommitId = localState.maxCommitId + commits.size
                if (!isBehind && (result.userMaxCommitId != null && result.userMaxCommitId == maxCommitId)) {
                    logger.info { "not behind, direct update maxCommitId to $maxCommitId" }
                    SyncStateRepository.update(null, maxCommitId)
                } else {
                    logger.info { "set behind to true, nextMaxCommitId=$maxCommitId, real nextMaxCommitId=${result.userMaxCommitId}" }
                    isBehind = true
                }

                if (commits.size < PUSH_BATCH_SIZE) {
                    logger.info { "fetchChanges for $dataType no more data, skip" }
                    break
                } else {
                    startId = commits.last().clientDataId
                }
            }
            notifyClient(SyncState.RUNNING, SyncStep.UPLOAD)
        }
    }

    /**
     * Totals add downloaded and remaining counts and stay null until a remaining count is known;
     * e.g. 600 downloaded with 200 remaining reports 800.
     */
    fun buildCounter(): SyncCounter {
        return SyncCounter(
            downloadTotalCount = downloadRemainSize?.let { downloadedSize + it },
            downloadedCount = downloadedSize,
            appliedCount = appliedSize,
            uploadTotalCount = uploadTotalSize,
            uploadedCount = uploadedSize,

            downloadTotalCount2 = downloadRemainSize2?.let { downloadedSize2 + it },
            downloadedCount2 = downloadedSize2,
            appliedCount2 = appliedSize2,
        )
    }
}
