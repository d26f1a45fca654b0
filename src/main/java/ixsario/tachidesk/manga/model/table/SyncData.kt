/*
 * Turns local database rows into sync commits for the cloud service. Each table has a toSyncData
 * extension that copies its columns into the matching DTO. commitOf then stamps the client
 * timestamps and deleted flag and puts the DTO in the commit field for its type. Callers pass a
 * row read from the same table, because the extension reads it through that table's columns.
 */
package ixsario.tachidesk.manga.model.table

import app.tachimanga.cloud.enums.DataType
import app.tachimanga.cloud.model.dto.SyncCommitDTO
import app.tachimanga.cloud.model.dto.manga.CategoryDTO
import app.tachimanga.cloud.model.dto.manga.ChapterDTO
import app.tachimanga.cloud.model.dto.manga.ClientData
import app.tachimanga.cloud.model.dto.manga.ExtensionDTO
import app.tachimanga.cloud.model.dto.manga.HistoryDTO
import app.tachimanga.cloud.model.dto.manga.MangaDTO
import app.tachimanga.cloud.model.dto.manga.RepoDTO
import app.tachimanga.cloud.model.dto.manga.TrackRecordDTO
import org.jetbrains.exposed.dao.id.EntityID
import org.jetbrains.exposed.sql.Column
import org.jetbrains.exposed.sql.ResultRow

/**
 * A local row as a commit to push: clientDataId is the row's id, and the times are in
 * milliseconds. The processors add what needs other tables (urls, metas, categories).
 */
private fun <T : ClientData> commitOf(
    dataType: DataType,
    row: ResultRow,
    id: Column<EntityID<Int>>,
    data: T,
    createAt: Long,
    updateAt: Long,
    deleted: Boolean = false,
): SyncCommitDTO {
    // These three values are written onto the caller's DTO, so the object passed in is changed as
    // well as stored in the commit.
    data.clientCreatedAt = createAt
    data.clientUpdatedAt = updateAt
    data.clientDeleted = deleted
    return SyncCommitDTO().apply {
        this.dataType = dataType.name
        // Carries the local row id, read through the table's id column.
        clientDataId = row[id].value
        // Picks the commit field from the DTO's runtime type, so dataType and the filled field
        // agree when callers pair them the way these extensions do.
        when (data) {
            is RepoDTO -> repo = data
            is ExtensionDTO -> extension = data
            is CategoryDTO -> category = data
            is MangaDTO -> manga = data
            is ChapterDTO -> chapter = data
            is HistoryDTO -> history = data
            is TrackRecordDTO -> trackRecord = data
        }
    }
}

fun RepoTable.toSyncData(row: ResultRow): SyncCommitDTO {
    val data = RepoDTO().apply {
        type = row[RepoTable.type]
        name = row[RepoTable.name]
        metaUrl = row[RepoTable.metaUrl]
        baseUrl = row[RepoTable.baseUrl]
        homepage = row[RepoTable.homepage]
    }
    // RepoTable keeps its times in seconds, so they are scaled to milliseconds; for example, 1000
    // s becomes 1000000 ms.
    return commitOf(DataType.Repo, row, id, data, row[createAt] * 1000, row[updateAt] * 1000, row[deleted])
}

fun ExtensionTable.toSyncData(row: ResultRow): SyncCommitDTO {
    val data = ExtensionDTO().apply {
        pkgName = row[ExtensionTable.pkgName]
        isInstalled = row[ExtensionTable.isInstalled]
    }
    // Only the package name and the installed flag are sent; names and versions are filled on each
    // device from its repo index.
    return commitOf(DataType.Extension, row, id, data, row[createAt], row[updateAt])
}

fun CategoryTable.toSyncData(row: ResultRow): SyncCommitDTO {
    val data = CategoryDTO().apply {
        uuid = row[CategoryTable.uuid]
        name = row[CategoryTable.name]
        order = row[CategoryTable.order]
        isDefault = row[CategoryTable.isDefault]
    }
    // isDelete becomes the commit's deleted flag, so a soft-deleted category is pushed as a
    // deletion.
    return commitOf(DataType.Category, row, id, data, row[createAt], row[updateAt], row[isDelete])
}

fun MangaTable.toSyncData(row: ResultRow): SyncCommitDTO {
    val data = MangaDTO().apply {
        url = row[MangaTable.url]
        // source takes the sourceReference column, the id of the manga's source.
        source = row[sourceReference]
        title = row[MangaTable.title]
        initialized = row[MangaTable.initialized]
        artist = row[MangaTable.artist]
        author = row[MangaTable.author]
        description = row[MangaTable.description]
        genre = row[MangaTable.genre]
        status = row[MangaTable.status]
        thumbnailUrl = row[thumbnail_url]
        thumbnailUrlLastFetched = row[MangaTable.thumbnailUrlLastFetched]
        inLibrary = row[MangaTable.inLibrary]
        defaultCategory = row[MangaTable.defaultCategory]
        inLibraryAt = row[MangaTable.inLibraryAt]
        realUrl = row[MangaTable.realUrl]
        lastFetchedAt = row[MangaTable.lastFetchedAt]
        chaptersLastFetchedAt = row[MangaTable.chaptersLastFetchedAt]
        lastDownloadAt = row[MangaTable.lastDownloadAt]
        updateStrategy = row[MangaTable.updateStrategy]
    }
    // Manga have no soft-delete column, so their commits always carry deleted as false.
    return commitOf(DataType.Manga, row, id, data, row[createAt], row[updateAt])
}

fun ChapterTable.toSyncData(row: ResultRow): SyncCommitDTO {
    val data = ChapterDTO().apply {
        // The chapter refers to its manga by the local manga id.
        mangaId = row[manga].value
        url = row[ChapterTable.url]
        name = row[ChapterTable.name]
        read = row[isRead]
        bookmark = row[isBookmarked]
        lastPageRead = row[ChapterTable.lastPageRead]
        lastReadAt = row[ChapterTable.lastReadAt]
    }
    return commitOf(DataType.Chapter, row, id, data, row[createAt], row[updateAt])
}

fun HistoryTable.toSyncData(row: ResultRow): SyncCommitDTO {
    val data = HistoryDTO().apply {
        mangaId = row[HistoryTable.mangaId]
        // lastChapterId, which defaults to 0, is sent unchanged; lastChapterName is not included.
        chapterId = row[lastChapterId]
        lastReadAt = row[HistoryTable.lastReadAt]
        readDuration = row[HistoryTable.readDuration]
    }
    return commitOf(DataType.History, row, id, data, row[createAt], row[updateAt], row[isDelete])
}

fun TrackRecordTable.toSyncData(row: ResultRow): SyncCommitDTO {
    val data = TrackRecordDTO().apply {
        mangaId = row[TrackRecordTable.mangaId]
        // syncId and remoteId are widened to Long, and a null libraryId stays null through the
        // safe call.
        syncId = row[TrackRecordTable.syncId].toLong()
        remoteId = row[TrackRecordTable.remoteId].toLong()
        libraryId = row[TrackRecordTable.libraryId]?.toLong()
        title = row[TrackRecordTable.title]
        lastChapterRead = row[TrackRecordTable.lastChapterRead]
        totalChapters = row[TrackRecordTable.totalChapters]
        status = row[TrackRecordTable.status]
        score = row[TrackRecordTable.score]
        remoteUrl = row[TrackRecordTable.remoteUrl]
        startDate = row[TrackRecordTable.startDate]
        finishDate = row[TrackRecordTable.finishDate]
    }
    // Track records pass isDelete as the deleted flag, as categories and history do.
    return commitOf(DataType.TrackRecord, row, id, data, row[createAt], row[updateAt], row[isDelete])
}
