package app.tachimanga.cloud.model.request;

/** Stand-in for the cloud service's model class (not served): the fields its callers use. */
public class ThirdLoginRequest extends BaseRequest {
    public String type;
    public String token;
    public String thirdUserId;
    public String userName;
}
