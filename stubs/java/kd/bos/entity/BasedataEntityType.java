// Stand-in for the platform's base-data entity type: a number property and, for master data, the master-id property.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    private final String masteridPropName;

    public BasedataEntityType(String name, String masteridPropName) {
        super(name);
        this.masteridPropName = masteridPropName;
    }

    public String getNumberProperty() {
        return "number";
    }

    public String getMasteridPropName() {
        return masteridPropName == null ? "" : masteridPropName;
    }

    /** 0 when the entity has no master id, else 1. */
    public int getMasteridType() {
        return masteridPropName == null ? 0 : 1;
    }
}
