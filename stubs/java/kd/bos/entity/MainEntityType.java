// Stand-in for the platform's main entity type: the header, whose entry types hang off its entry properties.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntityType {

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** This type under its own name and each entry type under its property name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            if (((DynamicProperty) p).isEntry()) {
                all.put(p.getName(), (EntityType) ((DynamicProperty) p).getComplexType());
            }
        }
        return all;
    }

    /** The application is the entity name's prefix (gl_voucher -> gl). */
    public String getAppId() {
        String name = getName();
        return name == null || name.indexOf('_') < 0 ? name : name.substring(0, name.indexOf('_'));
    }
}
