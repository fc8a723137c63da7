// Stand-in for the platform's base-data field metadata: id, key and the base-data entity.
package kd.bos.metadata.entity.businessfield;

public class BasedataField {

    private String id;
    private String key;
    private String baseEntityId;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
