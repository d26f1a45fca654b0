package app.tachimanga.cloud.model.request;

import app.tachimanga.cloud.model.dto.CallerInfo;

/** Stand-in for the cloud service's model class (not served): the fields its callers use. */
public class BaseRequest {
    public CallerInfo callerInfo;
}
