package app.tachimanga.cloud.model.dto.manga;

import java.util.Map;

/** Stand-in for the cloud service's model class (not served): the fields its callers use. */
public class CategoryDTO extends ClientData {
    public String uuid;
    public String name;
    public Integer order;
    public Boolean isDefault;
    public Map<String, String> metaMap;
}
