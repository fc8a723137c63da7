// Stand-in for the platform's base-data (reference) property: its column (alias) holds the target's id;
// the complex type is the target entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    public BasedataProp() {
        this(null, null, null);
    }

    public BasedataProp(String name, String refEntity, String alias) {
        super(name, "ref", alias);
        setRefEntity(refEntity);
    }
}
