package app.tachimanga.cloud.model.dto.manga;

/** Stand-in for the cloud service's model class (not served): the fields its callers use. */
public class RepoDTO extends ClientData {
    public Integer type;
    public String name;
    public String metaUrl;
    public String baseUrl;
    public String homepage;
}
