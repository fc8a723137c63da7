// Stand-in for the base-data module's schema property: a key under a parent (the entity or an entry).
package kd.fi.bd.model.schema.property;

public class Prop {

    private final ParentProp parent;
    private String key;

    public Prop(ParentProp parent, String key) {
        this.parent = parent;
        this.key = key;
    }

    public void overrideKey(String key) {
        this.key = key;
    }

    /** The property path on the entity's data: the key, behind its entries' keys ("entries.assgrp"). */
    public String toFullName() {
        return parent == null || ((Prop) parent).parent == null ? key : parent.toFullName() + "." + key;
    }
}
