/*
 * Contract for one syncable data kind: flag local rows dirty, merge remote commits, page through
 * dirty rows, and record server-assigned commit ids.
 */
package ixsario.tachidesk.cloud.processor

import app.tachimanga.cloud.model.dto.SyncCommitDTO
import app.tachimanga.cloud.model.dto.SyncCommitResultDTO

interface DataProcessor {
  fun markDirty()
  fun resetCommitId()
  fun applyChanges(commits: List<SyncCommitDTO>, fullSync: Boolean, notify: (Int) -> Unit)
  fun countChanges(): Long
  fun fetchChanges(startId: Int, batchSize: Int): List<SyncCommitDTO>
  fun updateCommitId(changes: Map<Int, SyncCommitDTO>, list: List<SyncCommitResultDTO>)
}
