package app.tachimanga.cloud.model.request;

import java.util.List;
import app.tachimanga.cloud.model.dto.SyncCommitDTO;

/** Stand-in for the cloud service's model class (not served): the fields its callers use. */
public class SyncPushRequest extends BaseRequest {
    public List<SyncCommitDTO> commits;
}
