/*
 * Defines the stored commit log and maps each row into a SyncCommitDTO. Each row keeps a JSON
 * payload in content and a type tag in dataType. toSyncCommit copies the ids, then picks which
 * single DTO field to fill by matching that tag.
 */
package ixsario.tachidesk.cloud.model.table

import app.tachimanga.cloud.model.dto.SyncCommitDTO
import app.tachimanga.cloud.model.dto.manga.CategoryDTO
import app.tachimanga.cloud.model.dto.manga.ChapterDTO
import app.tachimanga.cloud.model.dto.manga.ExtensionDTO
import app.tachimanga.cloud.model.dto.manga.HistoryDTO
import app.tachimanga.cloud.model.dto.manga.MangaDTO
import app.tachimanga.cloud.model.dto.manga.RepoDTO
import app.tachimanga.cloud.model.dto.manga.TrackRecordDTO
import app.tachimanga.cloud.model.dto.manga.TrackerDTO
import ixsario.tachidesk.cloud.util.JSONUtils
import org.jetbrains.exposed.dao.id.IntIdTable
import org.jetbrains.exposed.sql.ResultRow

object SyncCommitTable : IntIdTable() {
    /**
     * Read back as the DTO's commitId, so commit ids come from this column, not from the row's own
     * int id.
     */
    val serverId = long("server_id").default(0)

    val createAt = long("create_at").default(0)

    /**
     * Holds at most 16 characters, and toSyncCommit expects one of the eight tags matched below.
     */
    val dataType = varchar("data_type", 16)

    val dataId = long("data_id").default(0)

    val content = text("content")
}

fun SyncCommitTable.toSyncCommit(entry: ResultRow): SyncCommitDTO {
    val sync = SyncCommitDTO()
    sync.commitId = entry[SyncCommitTable.serverId]
    sync.dataType = entry[SyncCommitTable.dataType]
    sync.dataId = entry[dataId]

    val content = entry[SyncCommitTable.content]
    // Only the DTO field matching the tag is set. An unknown tag leaves every payload field at
    // SyncCommitDTO's default and the content unparsed.
    when (sync.dataType) {
        "Manga" -> {
            sync.manga = JSONUtils.fromJsonString(content, MangaDTO::class.java)
        }
        "Chapter" -> {
            sync.chapter = JSONUtils.fromJsonString(content, ChapterDTO::class.java)
        }
        "History" -> {
            sync.history = JSONUtils.fromJsonString(content, HistoryDTO::class.java)
        }
        "TrackRecord" -> {
            sync.trackRecord = JSONUtils.fromJsonString(content, TrackRecordDTO::class.java)
        }
        "Repo" -> {
            sync.repo = JSONUtils.fromJsonString(content, RepoDTO::class.java)
        }
        "Category" -> {
            sync.category = JSONUtils.fromJsonString(content, CategoryDTO::class.java)
        }
        "Tracker" -> {
            sync.tracker = JSONUtils.fromJsonString(content, TrackerDTO::class.java)
        }
        "Extension" -> {
            sync.extension = JSONUtils.fromJsonString(content, ExtensionDTO::class.java)
        }
    }
    return sync
}
