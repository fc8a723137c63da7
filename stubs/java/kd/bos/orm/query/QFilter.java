// Stand-in for the platform's query filter: `property cp value`, plus filters nested with and/or (which change
// this filter and return it). kd.bos.orm.ORMQuery turns filters into SQL.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.ORMHint;

public class QFilter implements Serializable {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();
    private String joinProperty;
    private QFilter joinFilter;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The filters joined to this one; with true also those joined to them, depth first. */
    public List<QFilterNest> getNests(boolean includeChildren) {
        if (!includeChildren) {
            return new ArrayList<>(nests);
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest n : nests) {
            all.add(n);
            all.addAll(n.getFilter().getNests(true));
        }
        return all;
    }

    /**
     * Joins the reference `property` on the target's `joinProperty` (instead of its id), with `joinFilter` in the
     * join condition. As a filter it keeps every row.
     */
    public static QFilter join(String property, String joinProperty, QFilter joinFilter, ORMHint.JoinHint hint,
            boolean unused) {
        QFilter f = new QFilter(property, "join", null);
        f.joinProperty = joinProperty;
        f.joinFilter = joinFilter;
        return f;
    }

    public String getJoinProperty() {
        return joinProperty;
    }

    public QFilter getJoinFilter() {
        return joinFilter;
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject();
        o.put("p", property);
        o.put("cp", cp);
        if (value instanceof Date) {
            o.put("date", ((Date) value).getTime());
        } else if (value != null && value.getClass().isArray()) {
            o.put("v", JSON.toJSON(value));
        } else {
            o.put("v", value instanceof Character ? value.toString() : value);
        }
        JSONArray ns = new JSONArray();
        for (QFilterNest n : nests) {
            JSONObject j = new JSONObject();
            j.put("op", n.getOp());
            j.put("f", n.getFilter().toJson());
            ns.add(j);
        }
        o.put("nests", ns);
        if (joinFilter != null) {
            o.put("jp", joinProperty);
            o.put("jf", joinFilter.toJson());
        }
        return o;
    }

    public static QFilter fromSerializedString(String text) {
        return text == null || text.isBlank() ? null : fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject o) {
        Object v = o.containsKey("date") ? new Date(o.getLongValue("date")) : o.get("v");
        v = v instanceof Collection ? new ArrayList<>((Collection<?>) v) : v;
        QFilter f = new QFilter(o.getString("p"), o.getString("cp"), v);
        JSONArray ns = o.getJSONArray("nests");
        for (int i = 0; ns != null && i < ns.size(); i++) {
            JSONObject j = ns.getJSONObject(i);
            f.nests.add(new QFilterNest(j.getString("op"), fromJson(j.getJSONObject("f"))));
        }
        if (o.containsKey("jf")) {
            f.joinProperty = o.getString("jp");
            f.joinFilter = fromJson(o.getJSONObject("jf"));
        }
        return f;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " "
                + (value != null && value.getClass().isArray() ? JSON.toJSONString(value) : value));
        for (QFilterNest n : nests) {
            sb.insert(0, '(').append(") ").append(n.getOp()).append(" (").append(n.getFilter()).append(')');
        }
        return sb.toString();
    }

    public static class QFilterNest implements Serializable {

        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
