package app.tachimanga.cloud.model.request;

/** Stand-in for the cloud service's model class (not served): the fields its callers use. */
public class UserLoginRequest extends BaseRequest {
    public String email;
    public String password;
}
