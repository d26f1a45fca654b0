package app.tachimanga.cloud.model.dto.manga;

/** Stand-in for the cloud service's model class (not served): the fields its callers use. */
public class TrackRecordDTO extends ClientData {
    public Integer mangaId;
    public String mangaUrl;
    public Long mangaSource;
    public Long syncId;
    public Long remoteId;
    public Long libraryId;
    public String title;
    public Double lastChapterRead;
    public Integer totalChapters;
    public Integer status;
    public Double score;
    public String remoteUrl;
    public Long startDate;
    public Long finishDate;
}
