/*
 * Turns cloud sync on or off for an email, letting only one enable or disable run at a time
 * through a shared AtomicBoolean. Enabling requires login and a stored state that is not already
 * enabled. It prepares processors based on the previous email, stores the enabled state and flags
 * Sync. The data itself is handled on the next sync.
 */
package ixsario.tachidesk.cloud.worker

import app.tachimanga.cloud.enums.DataType
import java.util.concurrent.atomic.AtomicBoolean
import mu.KotlinLogging
import ixsario.tachidesk.cloud.impl.CloudUser
import ixsario.tachidesk.cloud.impl.Sync
import ixsario.tachidesk.cloud.model.exception.SyncCode
import ixsario.tachidesk.cloud.model.exception.SyncException
import ixsario.tachidesk.cloud.processor.DataProcessor
import ixsario.tachidesk.cloud.repository.SyncStateRepository

object SyncInit {
    private val logger = KotlinLogging.logger {}

    /**
     * One guard is shared by enable and disable, so a running enable also blocks a disable, and
     * the reverse.
     */
    private val marking = AtomicBoolean(false)

    fun enableSync(email: String) {
        // A concurrent caller fails at once instead of waiting.
        if (!marking.compareAndSet(false, true)) {
            throw SyncException(SyncCode.EnableInProgress)
        }
        try {
            enableSync0(email)
        } catch (e: Exception) {
            logger.error(e) {
                "enableSync error"
            }
            throw e
        } finally {
            // Cleared even on failure, so a later attempt is not locked out.
            marking.set(false)
        }
    }

    private fun enableSync0(email: String) {
        if (!CloudUser.isLogin()) {
            throw SyncException(SyncCode.LoginRequired)
        }

        val prevState = SyncStateRepository.queryState()
        if (prevState?.enable == true) {
            throw SyncException(SyncCode.AlreadyEnable)
        }

        // With no stored state, every processor's data is marked dirty. When the email is the
        // same, existing marks and commit ids are left as they are.
        if (prevState == null) {
            logger.info {
                "enableSync0 first time"
            }
            markDirty(Sync.processorMap)
        } else if (prevState.email == email) {
            logger.info {
                "enableSync0 enable again"
            }
        } else {
            logger.info {
                "enableSync0 change account"
            }
            // A different email is marked dirty and also has its commit ids reset, in that order.
            markDirty(Sync.processorMap)
            resetCommitId(Sync.processorMap)
        }

        // This runs only after the processors are prepared, so an exception above leaves the
        // stored state not enabled.
        SyncStateRepository.enableSync(email)
        // process in next sync
        Sync.setEnable(true)
        Sync.setNeedsSync()
    }

    fun disableSync(email: String) {
        if (!marking.compareAndSet(false, true)) {
            throw SyncException(SyncCode.DisableInProgress)
        }
        try {
            disableSync0(email)
        } catch (e: Exception) {
            logger.error(e) {
                "disableSync error"
            }
            throw e
        } finally {
            marking.set(false)
        }
    }

    /**
     * Unlike enable, this checks neither login nor the current state.
     */
    private fun disableSync0(email: String) {
        SyncStateRepository.disableSync(email)
        Sync.setEnable(false)
    }

    private fun markDirty(processorMap: Map<DataType, DataProcessor>) {
        // Walks in DataType order, not map order, and skips types that have no processor.
        DataType.values().forEach { dataType ->
            processorMap[dataType]?.let {
                val t = System.currentTimeMillis()
                logger.info {
                    "markDirty for $dataType..."
                }
                it.markDirty()
                logger.info {
                    "markDirty for $dataType done, cost:${System.currentTimeMillis() - t}ms"
                }
            }
        }
    }

    /**
     * Same walk as markDirty, timing and logging each processor's reset.
     */
    private fun resetCommitId(processorMap: Map<DataType, DataProcessor>) {
        DataType.values().forEach { dataType ->
            processorMap[dataType]?.let {
                val t = System.currentTimeMillis()
                logger.info {
                    "resetCommitId for $dataType..."
                }
                it.resetCommitId()
                logger.info {
                    "resetCommitId for $dataType done, cost:${System.currentTimeMillis() - t}ms"
                }
            }
        }
    }
}
