package app.tachimanga.cloud.model.dto;

import app.tachimanga.cloud.model.dto.manga.*;

/** Stand-in for the cloud service's model class (not served): the fields its callers use. */
public class SyncCommitDTO {
    public Long commitId;
    public String dataType;
    public Long dataId;
    public Integer clientDataId;
    public RepoDTO repo;
    public ExtensionDTO extension;
    public CategoryDTO category;
    public MangaDTO manga;
    public ChapterDTO chapter;
    public HistoryDTO history;
    public TrackRecordDTO trackRecord;
    public TrackerDTO tracker;
}
