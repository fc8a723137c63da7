// Stand-in for the base-data module's bill schema: the entity whose field keys the subclasses declare.
package kd.fi.bd.model.schema;

import kd.fi.bd.model.schema.property.ParentProp;

public class BillSchema {

    /** The entity itself, the parent of the header's properties and entries. */
    protected final ParentProp entity;

    public BillSchema(String entityName) {
        this.entity = new ParentProp(null, entityName);
    }
}
