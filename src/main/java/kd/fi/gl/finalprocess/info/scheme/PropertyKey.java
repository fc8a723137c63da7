/*
 * Identifies a scheme property by entity and field key, with an optional parent for the entry that
 * contains the field.
 */
package kd.fi.gl.finalprocess.info.scheme;

/**
 * 方案属性：实体、所在分录（父属性）与字段标识
 */
public class PropertyKey {

    public final String entity;

    public final PropertyKey parent;

    public final String key;

    public PropertyKey(String entity, String key) {
        // A top-level field, with no parent.
        this(entity, (PropertyKey) null, key);
    }

    public PropertyKey(String entity, String entryKey, String key) {
        // The entry becomes a parent on the same entity with no parent of its own; e.g. ("e",
        // "entry", "account") puts "account" under "entry".
        this(entity, new PropertyKey(entity, entryKey), key);
    }

    public PropertyKey(String entity, PropertyKey parent, String key) {
        this.entity = entity;
        this.parent = parent;
        this.key = key;
    }
}
