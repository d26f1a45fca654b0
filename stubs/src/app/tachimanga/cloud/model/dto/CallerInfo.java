package app.tachimanga.cloud.model.dto;

/** Stand-in for the cloud service's model class (not served): the fields its callers use. */
public class CallerInfo {
    public String build;
    public String version;
    public String deviceId;
    public String bundleId;
    public Long clientTimestamp;
    public String locale;
}
