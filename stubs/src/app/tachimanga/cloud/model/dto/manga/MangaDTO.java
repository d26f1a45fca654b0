package app.tachimanga.cloud.model.dto.manga;

import java.util.List;
import java.util.Map;

/** Stand-in for the cloud service's model class (not served): the fields its callers use. */
public class MangaDTO extends ClientData {
    public String url;
    public Long source;
    public String title;
    public Boolean initialized;
    public String artist;
    public String author;
    public String description;
    public String genre;
    public Integer status;
    public String thumbnailUrl;
    public Long thumbnailUrlLastFetched;
    public Boolean inLibrary;
    public Boolean defaultCategory;
    public Long inLibraryAt;
    public String realUrl;
    public Long lastFetchedAt;
    public Long chaptersLastFetchedAt;
    public Long lastDownloadAt;
    public String updateStrategy;
    public List<String> categoryList;
    public Map<String, String> metaMap;
}
