// Stand-in for the base-data module's schema property that references base data of the given schema.
package kd.fi.bd.model.schema.property;

public class BaseDataProp<T> extends Prop {

    private final T schema;

    public BaseDataProp(T schema, ParentProp parent, String key) {
        super(parent, key);
        this.schema = schema;
    }
}
