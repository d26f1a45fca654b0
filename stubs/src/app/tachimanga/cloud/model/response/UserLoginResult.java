package app.tachimanga.cloud.model.response;

/** Stand-in for the cloud service's model class (not served): the fields its callers use. */
public class UserLoginResult {
    public String token;
}
