// Stand-in for the platform's DataSet row: typed getters by field name (case-insensitive).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(int index);

    /** The value of the field; throws naming the field when the row has none of that name. */
    Object get(String field);

    default Long getLong(String field) {
        return Expr.toLong(get(field));
    }

    default Long getLong(int index) {
        return Expr.toLong(get(index));
    }

    default Integer getInteger(String field) {
        Long v = getLong(field);
        return v == null ? null : v.intValue();
    }

    default BigDecimal getBigDecimal(String field) {
        return Expr.toDecimal(get(field));
    }

    default Boolean getBoolean(String field) {
        Object v = get(field);
        return v == null ? null : Expr.toBool(v);
    }

    default String getString(String field) {
        Object v = get(field);
        return v == null ? null : Expr.str(v);
    }

    default Date getDate(String field) {
        return (Date) get(field);
    }
}
