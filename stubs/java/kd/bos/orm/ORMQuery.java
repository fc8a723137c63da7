// Stand-in for the platform's ORM query engine: turns entity property paths, QFilters and order-by strings into
// SQL on the entity tables. Dotted paths LEFT JOIN the referenced entity's table (`org.number`) or the entry's
// child table (`entries.account.accounttype`); `ref_id` and `ref.id` give a reference's column. Values are
// bound as parameters and read back converted to the property types.
package kd.bos.orm;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.multi.PropertyField;

public final class ORMQuery {

    private static final List<String> OPS = List.of("=", "!=", "<>", ">", ">=", "<", "<=", "like", "not like");
    private static final Set<String> TABLES = ConcurrentHashMap.newKeySet();

    private final MainEntityType type;
    private final StringBuilder joins = new StringBuilder();
    private final Map<String, Object[]> joined = new HashMap<>();
    private final Map<String, QFilter> joinHints = new HashMap<>();
    private final List<Object> joinParams = new ArrayList<>();
    private final List<Object> whereParams = new ArrayList<>();
    private boolean childJoined;

    /** A column expression and the property it reads (null for a literal such as the "1" of `1 = 0`). */
    public static final class Col {
        public final String expr;
        public final DynamicProperty prop;

        Col(String expr, DynamicProperty prop) {
            this.expr = expr;
            this.prop = prop;
        }
    }

    /** The result of a select: the item names (aliases), their properties and the converted rows. */
    public static final class Result {
        public final List<String> names = new ArrayList<>();
        public final List<DynamicProperty> props = new ArrayList<>();
        public List<Object[]> rows;
    }

    private ORMQuery(MainEntityType type, QFilter[] filters) {
        this.type = type;
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && f.getJoinFilter() != null) {
                joinHints.put(f.getProperty().toLowerCase() + ".", f);
            }
        }
    }

    public static Result select(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return select(EntityMetadataCache.getDataEntityType(entity), selectFields, filters, orderBy, top);
    }

    /** A select on a given entity type, e.g. a copy with properties added at run time. */
    public static Result select(MainEntityType type, String selectFields, QFilter[] filters, String orderBy, int top) {
        ORMQuery q = new ORMQuery(type, filters);
        Result r = new Result();
        List<String> exprs = new ArrayList<>();
        Map<String, String> aliases = new HashMap<>();
        for (String item : selectFields.split(",")) {
            if (item.isBlank()) {
                continue;
            }
            PropertyField field = new PropertyField(item);
            Col c = q.col(field.getName());
            r.names.add(field.getAlias());
            r.props.add(c.prop);
            aliases.put(field.getAlias().toLowerCase(), c.expr);
            exprs.add(c.expr + " c" + exprs.size());
        }
        String where = q.where(filters);
        String order = q.orderBy(orderBy, aliases);
        r.rows = rows(type, "SELECT " + String.join(", ", exprs) + q.from() + where + order + fetch(top),
                q.params(), r.props);
        return r;
    }

    /** The distinct primary keys of the rows that pass the filters, in order, at most `top` (-1: all). */
    public static List<Object> pks(MainEntityType type, QFilter[] filters, String orderBy, int top) {
        ORMQuery q = new ORMQuery(type, filters);
        String where = q.where(filters);
        String order = q.orderBy(orderBy, Collections.emptyMap());
        DynamicProperty pk = (DynamicProperty) type.getPrimaryKey();
        String sql = "SELECT t0." + pk.getAlias() + q.from() + where + order + (q.childJoined ? "" : fetch(top));
        List<Object> ids = new ArrayList<>(new LinkedHashSet<>(
                column(type, sql, q.params(), pk)));
        return top > 0 && ids.size() > top ? new ArrayList<>(ids.subList(0, top)) : ids;
    }

    private String from() {
        return " FROM " + type.getAlias() + " t0" + joins;
    }

    private List<Object> params() {
        List<Object> all = new ArrayList<>(joinParams);
        all.addAll(whereParams);
        return all;
    }

    private static String fetch(int top) {
        return top > 0 ? " FETCH FIRST " + top + " ROWS ONLY" : "";
    }

    public Col col(String path) {
        String p = path.trim().toLowerCase();
        if (p.matches("-?\\d+")) {
            return new Col(p, null);
        }
        String[] segs = p.split("\\.");
        String alias = "t0";
        DynamicObjectType t = type;
        String key = "";
        for (int i = 0; i < segs.length - 1; i++) {
            DynamicProperty prop = prop(t, segs[i], path);
            if (i == segs.length - 2 && segs[i + 1].equals("id") && prop.isRef()) {
                return new Col(alias + "." + prop.getAlias(), prop);
            }
            key += segs[i] + ".";
            Object[] j = joined.get(key);
            if (j == null) {
                if (!prop.isRef() && !prop.isEntry()) {
                    throw new IllegalArgumentException("Property " + segs[i] + " of " + path + " is no reference");
                }
                j = join(alias, t, prop, key);
            }
            alias = (String) j[0];
            t = (DynamicObjectType) j[1];
        }
        DynamicProperty prop = prop(t, segs[segs.length - 1], path);
        if (prop.isEntry()) {
            throw new IllegalArgumentException("Entry " + path + " is no column");
        }
        return new Col(alias + "." + prop.getAlias(), prop);
    }

    private DynamicProperty prop(DynamicObjectType t, String name, String path) {
        DynamicProperty p = (DynamicProperty) t.getProperty(name);
        if (p == null && name.endsWith("_id")) {
            p = (DynamicProperty) t.getProperty(name.substring(0, name.length() - 3));
            p = p != null && p.isRef() ? p : null;
        }
        if (p == null) {
            throw new IllegalArgumentException("No property " + name + " (in " + path + ") on entity " + t.getName());
        }
        return p;
    }

    private Object[] join(String parentAlias, DynamicObjectType parent, DynamicProperty prop, String key) {
        DynamicObjectType target = prop.getComplexType();
        if (target.getAlias() == null) {
            throw new IllegalStateException("Entity " + target.getName() + " has no table to join for " + key);
        }
        String a = "t" + (joined.size() + 1);
        Object[] j = { a, target };
        joined.put(key, j);
        String on;
        if (prop.isEntry()) {
            childJoined = true;
            on = a + ".fid = " + parentAlias + "." + pkCol(parent);
        } else {
            QFilter hint = joinHints.get(key);
            on = (hint == null ? a + "." + pkCol(target) : col(hint.getJoinProperty()).expr) + " = " + parentAlias
                    + "." + prop.getAlias();
            if (hint != null) {
                on += " AND (" + cond(hint.getJoinFilter(), joinParams) + ")";
            }
        }
        joins.append(" LEFT JOIN ").append(target.getAlias()).append(' ').append(a).append(" ON ").append(on);
        return j;
    }

    public static String pkCol(DynamicObjectType t) {
        return ((DynamicProperty) t.getPrimaryKey()).getAlias();
    }

    private String where(QFilter[] filters) {
        List<String> parts = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                parts.add("(" + cond(f, whereParams) + ")");
            }
        }
        return parts.isEmpty() ? "" : " WHERE " + String.join(" AND ", parts);
    }

    private String cond(QFilter f, List<Object> ps) {
        String s = f.getJoinFilter() != null ? "1=1" : simple(f, ps);
        for (QFilter.QFilterNest n : f.getNests(false)) {
            s = "(" + s + ") " + n.getOp() + " (" + cond(n.getFilter(), ps) + ")";
        }
        return s;
    }

    private String simple(QFilter f, List<Object> ps) {
        String cp = f.getCP().trim().toLowerCase().replaceAll("\\s+", " ");
        Col c = col(f.getProperty());
        Object v = f.getValue();
        if ("in".equals(cp) || "not in".equals(cp)) {
            List<Object> vs = values(v);
            if (vs.isEmpty()) {
                return "in".equals(cp) ? "1=0" : "1=1";
            }
            vs.forEach(x -> ps.add(bind(c, x)));
            return c.expr + " " + cp + " (" + String.join(",", Collections.nCopies(vs.size(), "?")) + ")";
        }
        if ("is null".equals(cp) || "is not null".equals(cp)) {
            return c.expr + " " + cp;
        }
        if (v == null && ("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp))) {
            return c.expr + ("=".equals(cp) ? " is null" : " is not null");
        }
        if (!OPS.contains(cp)) {
            throw new IllegalArgumentException("Unsupported operator " + f.getCP());
        }
        ps.add(bind(c, v));
        return c.expr + " " + ("!=".equals(cp) ? "<>" : cp) + " ?";
    }

    private static List<Object> values(Object v) {
        List<Object> vs = new ArrayList<>();
        if (v instanceof Collection) {
            vs.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                vs.add(Array.get(v, i));
            }
        } else if (v != null) {
            vs.add(v);
        }
        return vs;
    }

    private static Object bind(Col c, Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v != null && c.prop != null && "bool".equals(c.prop.getType())) {
            return Expr.toBool(v) ? "1" : "0";
        }
        return v;
    }

    private String orderBy(String orderBy, Map<String, String> aliases) {
        List<String> items = new ArrayList<>();
        for (String item : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] t = item.trim().split("\\s+");
            if (!t[0].isEmpty()) {
                String expr = aliases.containsKey(t[0].toLowerCase()) ? aliases.get(t[0].toLowerCase()) : col(t[0]).expr;
                items.add(expr + (t.length > 1 && "desc".equalsIgnoreCase(t[1]) ? " DESC" : ""));
            }
        }
        return items.isEmpty() ? "" : " ORDER BY " + String.join(", ", items);
    }

    /** A value of a column read from the database, converted to the property's type (a reference gives its id). */
    public static Object fromDb(DynamicProperty p, Object v) {
        if (p == null) {
            return v;
        }
        if (p.isRef()) {
            return ((DynamicProperty) p.getComplexType().getPrimaryKey()).convert(v);
        }
        return "bool".equals(p.getType()) && v == null ? Boolean.FALSE : p.convert(v);
    }

    public static List<Object[]> rows(DynamicObjectType type, String sql, List<Object> params, List<DynamicProperty> props) {
        return DB.query(route(type), sql, params.toArray(), rs -> {
            List<Object[]> out = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[props.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = fromDb(props.get(i), rs.getObject(i + 1));
                }
                out.add(row);
            }
            return out;
        });
    }

    public static List<Object> column(DynamicObjectType type, String sql, List<Object> params, DynamicProperty prop) {
        List<Object> out = new ArrayList<>();
        rows(type, sql, params, Collections.singletonList(prop)).forEach(r -> out.add(r[0]));
        return out;
    }

    public static DBRoute route(DynamicObjectType type) {
        return DBRoute.of(type.getDBRouteKey());
    }

    /** " IN (?,?,...)" for n values. */
    public static String in(int n) {
        return " IN (" + String.join(",", Collections.nCopies(n, "?")) + ")";
    }

    public static boolean hasTable(String table) {
        if (table == null) {
            return false;
        }
        if (!TABLES.contains(table.toLowerCase()) && DB.query(DBRoute.of("gl"),
                "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE LOWER(TABLE_NAME) = ?",
                new Object[] { table.toLowerCase() }, rs -> rs.next() && rs.getInt(1) > 0)) {
            TABLES.add(table.toLowerCase());
        }
        return TABLES.contains(table.toLowerCase());
    }
}
