package app.tachimanga.cloud.model.request;

/** Stand-in for the cloud service's model class (not served): the fields its callers use. */
public class SyncFetchRequest extends BaseRequest {
    public Long startCommitId;
    public Integer batchSize;
}
