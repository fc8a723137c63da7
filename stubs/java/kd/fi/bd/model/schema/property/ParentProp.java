// Stand-in for the base-data module's schema parent property: an entity or an entry that holds properties.
package kd.fi.bd.model.schema.property;

public class ParentProp extends Prop {

    public ParentProp(ParentProp parent, String key) {
        super(parent, key);
    }
}
