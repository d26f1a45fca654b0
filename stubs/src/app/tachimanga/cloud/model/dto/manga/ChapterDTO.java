package app.tachimanga.cloud.model.dto.manga;

/** Stand-in for the cloud service's model class (not served): the fields its callers use. */
public class ChapterDTO extends ClientData {
    public Integer mangaId;
    public String mangaUrl;
    public Long mangaSource;
    public String url;
    public String name;
    public Boolean read;
    public Boolean bookmark;
    public Integer lastPageRead;
    public Long lastReadAt;
}
