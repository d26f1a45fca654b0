package app.tachimanga.cloud.model.dto;

/** Stand-in for the cloud service's model class (not served): the fields its callers use. */
public class SyncCommitResultDTO {
    public Integer clientDataId;
    public Long commitId;
}
