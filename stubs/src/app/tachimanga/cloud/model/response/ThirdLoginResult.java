package app.tachimanga.cloud.model.response;

/** Stand-in for the cloud service's model class (not served): the fields its callers use. */
public class ThirdLoginResult {
    public String token;
    public String userName;
    public String email;
}
