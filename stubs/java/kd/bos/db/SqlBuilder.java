/*
 * Collects SQL text and its ? parameters in call order; appendIn adds one placeholder per value.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the platform's SQL builder: SQL text with its ? parameters.
public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String part, Object... values) {
        sql.append(part);
        if (values != null) {
            params.addAll(List.of(values));
        }
        return this;
    }

    public SqlBuilder appendIn(String part, Object[] values) {
        sql.append(part).append(" IN (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
            params.add(values[i]);
        }
        sql.append(")");
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
