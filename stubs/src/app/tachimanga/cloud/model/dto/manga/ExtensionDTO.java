package app.tachimanga.cloud.model.dto.manga;

/** Stand-in for the cloud service's model class (not served): the fields its callers use. */
public class ExtensionDTO extends ClientData {
    public String repoMetaUrl;
    public String pkgName;
    public Boolean isInstalled;
}
