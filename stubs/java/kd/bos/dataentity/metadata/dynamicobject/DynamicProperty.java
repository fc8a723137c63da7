// Stand-in for the platform's property of a dynamic entity: name, column (alias), type and, for references
// and entries, the type of the referenced or contained objects.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.EntityMetadataCache;

public class DynamicProperty implements ISimpleProperty, Cloneable {

    /** long, int, decimal, string, bool, date, key (an id of unknown type), ref (reference), entry (collection). */
    private String type;
    private String name;
    private String alias;
    private String refEntity;
    private DynamicObjectType complexType;

    public DynamicProperty(String name, String type, String alias) {
        this.name = name == null ? null : name.toLowerCase();
        this.type = type;
        this.alias = alias;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name.toLowerCase();
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getType() {
        return type;
    }

    public boolean isRef() {
        return "ref".equals(type);
    }

    public boolean isEntry() {
        return "entry".equals(type);
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    /** The referenced entity type (looked up by name on first use) or the type of the entry rows. */
    public DynamicObjectType getComplexType() {
        if (complexType == null && refEntity != null) {
            complexType = EntityMetadataCache.getOrPlaceholder(refEntity);
        }
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    /** The value a new object reads before anything is set. */
    public Object defaultValue() {
        switch (type) {
            case "long": return 0L;
            case "int": return 0;
            case "decimal": return BigDecimal.ZERO;
            case "bool": return Boolean.FALSE;
            default: return null;
        }
    }

    /** Converts a value (from JDBC, from a caller or from a filter) to this property's Java type. */
    public Object convert(Object v) {
        if (v instanceof DynamicObject && !isRef()) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || isRef() || isEntry()) {
            return v;
        }
        switch (type) {
            case "long":
                return blank(v) ? 0L : Expr.toLong(v);
            case "key":
                return v instanceof Number ? (Object) ((Number) v).longValue() : v;
            case "int":
                return v instanceof Number ? (Object) ((Number) v).intValue() : blank(v) ? 0 : Integer.valueOf(v.toString().trim());
            case "decimal":
                return blank(v) ? BigDecimal.ZERO : Expr.toDecimal(v);
            case "bool":
                return Expr.toBool(v);
            case "date":
                if (v instanceof LocalDate) {
                    return java.sql.Date.valueOf((LocalDate) v);
                }
                if (v instanceof LocalDateTime) {
                    return java.sql.Timestamp.valueOf((LocalDateTime) v);
                }
                return v instanceof Date ? new Date(((Date) v).getTime()) : v;
            case "string":
                return v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString();
            default:
                return v;
        }
    }

    private static boolean blank(Object v) {
        return v.toString().isBlank();
    }

    @Override
    public DynamicProperty clone() {
        try {
            DynamicProperty p = (DynamicProperty) super.clone();
            if (isEntry() && complexType != null) {
                p.complexType = (DynamicObjectType) complexType.clone();
            }
            return p;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
