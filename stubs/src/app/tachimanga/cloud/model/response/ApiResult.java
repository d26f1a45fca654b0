package app.tachimanga.cloud.model.response;

/** Stand-in for the cloud service's model class (not served): the fields its callers use. */
public class ApiResult<T> {
    public String code;
    public String message;
    public T data;
}
