// Stand-in for the platform's DynamicObject: property values by (case-insensitive) name, typed by its
// DynamicObjectType. References hold DynamicObjects (set by object or by id), entries hold collections;
// `a.b` reads through references and `ref_id` reads or sets a reference's id.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.Expr;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public DataEntityState getDataEntityState() {
        return state;
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    /** Whether the property was loaded or set (only those are written by a save). */
    public boolean hasValue(String name) {
        return values.containsKey(name.toLowerCase());
    }

    private DynamicProperty prop(String name) {
        return type == null ? null : (DynamicProperty) type.getProperty(name);
    }

    public Object get(String name) {
        String key = name.toLowerCase();
        if (values.containsKey(key)) {
            return values.get(key);
        }
        DynamicProperty p = prop(key);
        if (p != null) {
            if (p.isEntry()) {
                DynamicObjectCollection rows = new DynamicObjectCollection(p.getComplexType());
                values.put(key, rows);
                return rows;
            }
            return p.isRef() ? null : p.defaultValue();
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
        }
        if (key.endsWith("_id")) {
            String base = key.substring(0, key.length() - 3);
            Object ref = get(base);
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
            DynamicProperty rp = prop(base);
            return rp != null && rp.isRef() ? ((DynamicProperty) rp.getComplexType().getProperty("id")).defaultValue() : ref;
        }
        return null;
    }

    public void set(String name, Object value) {
        String key = name.toLowerCase();
        DynamicProperty p = prop(key);
        if (p == null && key.endsWith("_id")) {
            DynamicProperty rp = prop(key.substring(0, key.length() - 3));
            if (rp != null && rp.isRef()) {
                p = rp;
                key = rp.getName();
            }
        }
        if (p != null && p.isRef()) {
            value = toRef(p, value);
        } else if (p != null && !p.isEntry()) {
            value = p.convert(value);
        }
        values.put(key, value);
    }

    private static DynamicObject toRef(DynamicProperty p, Object v) {
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        DynamicObjectType t = p.getComplexType();
        Object id = ((DynamicProperty) t.getProperty("id")).convert(v);
        if (id == null || "".equals(id) || id instanceof Number && ((Number) id).longValue() == 0L) {
            return null;
        }
        DynamicObject ref = new DynamicObject(t);
        ref.set("id", id);
        return ref;
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    private static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || v.toString().isBlank()) {
            return 0L;
        }
        return v instanceof Boolean ? ((Boolean) v ? 1L : 0L) : Expr.toLong(v);
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Expr.toBool(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        return v.toString().isBlank() ? BigDecimal.ZERO : Expr.toDecimal(v);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : v.toString();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type == null ? "?" : type.getName()).append('{');
        values.forEach((k, v) -> sb.append(k).append('=')
                .append(v instanceof DynamicObject ? "#" + ((DynamicObject) v).getPkValue() : v).append(", "));
        return sb.append('}').toString();
    }
}
