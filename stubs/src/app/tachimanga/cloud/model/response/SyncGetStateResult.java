package app.tachimanga.cloud.model.response;

/** Stand-in for the cloud service's model class (not served): the fields its callers use. */
public class SyncGetStateResult {
    public Long maxCommitId;
    public Long fullSyncBefore;
    public Long serverTimestamp;
    public Long maxDiffSeconds;
}
