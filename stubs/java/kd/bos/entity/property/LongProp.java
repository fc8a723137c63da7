// Stand-in for the platform's long property (also the primary key `id`).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {

    public LongProp(String name, String alias) {
        super(name, "long", alias);
    }
}
