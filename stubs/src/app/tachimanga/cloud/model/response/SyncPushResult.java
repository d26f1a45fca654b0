package app.tachimanga.cloud.model.response;

import java.util.List;
import app.tachimanga.cloud.model.dto.SyncCommitResultDTO;

/** Stand-in for the cloud service's model class (not served): the fields its callers use. */
public class SyncPushResult {
    public List<SyncCommitResultDTO> results;
    public Long userMaxCommitId;
}
