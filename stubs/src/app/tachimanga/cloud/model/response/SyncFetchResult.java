package app.tachimanga.cloud.model.response;

import java.util.List;
import app.tachimanga.cloud.model.dto.SyncCommitDTO;

/** Stand-in for the cloud service's model class (not served): the fields its callers use. */
public class SyncFetchResult {
    public List<SyncCommitDTO> commits;
    public Long commitsRemaining;
    public Long batchMaxCommitId;
    public Long userMaxCommitId;
    public Long serverTimestamp;
}
