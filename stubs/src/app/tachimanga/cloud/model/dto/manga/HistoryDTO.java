package app.tachimanga.cloud.model.dto.manga;

/** Stand-in for the cloud service's model class (not served): the fields its callers use. */
public class HistoryDTO extends ClientData {
    public Integer mangaId;
    public String mangaUrl;
    public Long mangaSource;
    public Integer chapterId;
    public String chapterUrl;
    public Long lastReadAt;
    public Integer readDuration;
}
