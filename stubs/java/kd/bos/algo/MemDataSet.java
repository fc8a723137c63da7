// Stand-in for the platform's DataSet engine: every operation but join consumes the remaining rows and builds a new set;
// join reads both sides' remaining rows and leaves them there.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.IntStream;

import kd.bos.algo.dataset.AbstractRow;

class MemDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    private List<Object[]> rest() {
        return new ArrayList<>(rows.subList(pos, rows.size()));
    }

    private List<Object[]> take() {
        List<Object[]> rest = rest();
        pos = rows.size();
        return rest;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new AbstractRow(meta, rows.get(pos++)) { };
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    @Override
    public DataSet copy() {
        List<Object[]> copy = new ArrayList<>();
        for (int i = pos; i < rows.size(); i++) {
            copy.add(rows.get(i).clone());
        }
        return new MemDataSet(meta, copy);
    }

    @Override
    public DataSet filter(String expr) {
        return filter(expr, null);
    }

    @Override
    public DataSet filter(String expr, Map<String, Object> params) {
        List<Object[]> src = take();
        List<Object> keep = eval(src, Expr.parse(expr), params);
        List<Object[]> out = new ArrayList<>();
        for (int i = 0; i < src.size(); i++) {
            if (Boolean.TRUE.equals(keep.get(i))) {
                out.add(src.get(i));
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet select(String[] items) {
        List<Object[]> src = take();
        Field[] fields = new Field[items.length];
        List<List<Object>> cols = new ArrayList<>();
        for (int j = 0; j < items.length; j++) {
            Expr e = Expr.parseItem(items[j]);
            String name = e.alias() != null ? e.alias() : e.fieldName() != null ? e.fieldName() : items[j].trim();
            List<Object> col = eval(src, e, null);
            fields[j] = e.fieldName() != null ? new Field(name, field(meta, e.fieldName()).getDataType()) : computed(name, e, col);
            cols.add(col);
        }
        List<Object[]> out = new ArrayList<>();
        for (int i = 0; i < src.size(); i++) {
            Object[] row = new Object[fields.length];
            for (int j = 0; j < fields.length; j++) {
                row[j] = cols.get(j).get(i);
            }
            out.add(row);
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    @Override
    public DataSet addField(String expr, String alias) {
        List<Object[]> src = take();
        Expr e = Expr.parse(expr);
        List<Object> col = eval(src, e, null);
        Field[] fields = Arrays.copyOf(meta.getFields(), meta.getFieldCount() + 1);
        fields[fields.length - 1] = computed(alias, e, col);
        List<Object[]> out = new ArrayList<>();
        for (int i = 0; i < src.size(); i++) {
            Object[] row = Arrays.copyOf(src.get(i), fields.length);
            row[fields.length - 1] = col.get(i);
            out.add(row);
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    @Override
    public DataSet removeFields(String... names) {
        Set<String> drop = new HashSet<>();
        for (String n : names) {
            drop.add(n.trim().toLowerCase());
        }
        int[] keep = IntStream.range(0, meta.getFieldCount())
                .filter(i -> !drop.contains(meta.getFieldAlias(i).toLowerCase())).toArray();
        return pick(take(), keep);
    }

    private DataSet pick(List<Object[]> src, int[] keep) {
        Field[] fields = new Field[keep.length];
        for (int j = 0; j < keep.length; j++) {
            fields[j] = meta.getFields()[keep[j]];
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : src) {
            Object[] row = new Object[keep.length];
            for (int j = 0; j < keep.length; j++) {
                row[j] = r[keep[j]];
            }
            out.add(row);
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new Grouping(take(), fields);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        return new Join(rest(), (MemDataSet) other, type);
    }

    @Override
    public DataSet union(DataSet other) {
        MemDataSet o = (MemDataSet) other;
        if (o.meta.getFieldCount() != meta.getFieldCount()) {
            throw new IllegalArgumentException("union of " + meta + " and " + o.meta + ": field counts differ");
        }
        List<Object[]> out = take();
        out.addAll(o.take());
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet orderBy(String[] items) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String item : items) {
            String[] p = item.trim().split("\\s+");
            int i = index(meta, p[0]);
            Comparator<Object[]> c = (a, b) -> a[i] == null ? (b[i] == null ? 0 : -1) : b[i] == null ? 1 : Expr.compare(a[i], b[i]);
            order = order.thenComparing(p.length > 1 && p[1].equalsIgnoreCase("desc") ? c.reversed() : c);
        }
        List<Object[]> out = take();
        out.sort(order);
        return new MemDataSet(meta, out);
    }

    /** A key value equal for equal numbers of any type (5, 5L, 5.00). */
    private static Object norm(Object v) {
        return v instanceof Number ? Expr.toDecimal(v).stripTrailingZeros() : v;
    }

    private static int index(RowMeta meta, String name) {
        int i = meta.getFieldIndex(name);
        if (i < 0) {
            throw new IllegalArgumentException("Field not found: " + name + " in " + meta);
        }
        return i;
    }

    private static Field field(RowMeta meta, String name) {
        return meta.getFields()[index(meta, name)];
    }

    /** Evaluates e on each row; PreRowValue reads the row before. */
    private List<Object> eval(List<Object[]> src, Expr e, Map<String, Object> params) {
        List<Object> out = new ArrayList<>(src.size());
        Function<String, Object> previous = null;
        for (Object[] r : src) {
            Function<String, Object> names = n -> {
                int i = meta.getFieldIndex(n);
                if (i < 0 && (params == null || !params.containsKey(n))) {
                    throw new IllegalArgumentException("Field not found: " + n + " in " + meta);
                }
                return i >= 0 ? r[i] : params.get(n);
            };
            out.add(e.eval(names, previous));
            previous = names;
        }
        return out;
    }

    /** The field of a computed column: typed by its values, else by the field of that name, else text. */
    private Field computed(String name, Expr e, List<Object> col) {
        Field like = meta.getField(e.fieldName() != null ? e.fieldName() : name, false);
        return new Field(name, infer(col, like != null ? like.getDataType() : DataType.StringType));
    }

    /** The type of the values (numbers widened Integer < Long < BigDecimal and converted to it), else fallback. */
    private static DataType infer(List<Object> col, DataType fallback) {
        DataType t = null;
        for (Object v : col) {
            DataType d = v == null ? null : DataType.of(v);
            if (d != null && (t == null || t == DataType.IntegerType && d == DataType.LongType
                    || (t == DataType.IntegerType || t == DataType.LongType) && d == DataType.BigDecimalType)) {
                t = d;
            }
        }
        for (int i = 0; i < col.size(); i++) {
            if (col.get(i) instanceof Number n && t == DataType.BigDecimalType) {
                col.set(i, Expr.toDecimal(n));
            } else if (col.get(i) instanceof Number n && t == DataType.LongType) {
                col.set(i, Long.valueOf(n.longValue()));
            }
        }
        return t == null ? fallback : t;
    }

    private final class Grouping implements GroupbyDataSet {
        private final List<Object[]> src;
        private final int[] keys;
        private final List<Expr> sums = new ArrayList<>();
        private final List<String> aliases = new ArrayList<>();

        Grouping(List<Object[]> src, String[] fields) {
            this.src = src;
            keys = Arrays.stream(fields).mapToInt(f -> index(meta, f)).toArray();
        }

        @Override
        public GroupbyDataSet sum(String field) {
            return sum(field, field.trim());
        }

        @Override
        public GroupbyDataSet sum(String expr, String alias) {
            sums.add(Expr.parse(expr));
            aliases.add(alias);
            return this;
        }

        @Override
        public DataSet finish() {
            int k = keys.length;
            List<List<Object>> values = new ArrayList<>();
            for (Expr e : sums) {
                values.add(eval(src, e, null));
            }
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            for (int r = 0; r < src.size(); r++) {
                Object[] row = src.get(r);
                Object[] g = groups.computeIfAbsent(Arrays.stream(keys).mapToObj(i -> norm(row[i])).toList(), key -> {
                    Object[] out = new Object[k + sums.size()];
                    for (int i = 0; i < k; i++) {
                        out[i] = row[keys[i]];
                    }
                    return out;
                });
                for (int s = 0; s < sums.size(); s++) {
                    Object v = values.get(s).get(r);
                    if (v != null) {
                        g[k + s] = Expr.arith("+", g[k + s] == null ? 0L : g[k + s], v);
                    }
                }
            }
            Field[] fields = new Field[k + sums.size()];
            for (int i = 0; i < k; i++) {
                fields[i] = meta.getFields()[keys[i]];
            }
            List<Object[]> out = new ArrayList<>(groups.values());
            for (int s = 0; s < sums.size(); s++) {
                int j = k + s;
                List<Object> col = new ArrayList<>(out.stream().map(g -> g[j]).toList());
                Field like = meta.getField(sums.get(s).fieldName() != null ? sums.get(s).fieldName() : aliases.get(s), false);
                DataType t = infer(col, like == null || like.getDataType() == DataType.BigDecimalType ? DataType.BigDecimalType : DataType.LongType);
                t = t == DataType.BigDecimalType ? t : DataType.LongType;
                for (int i = 0; i < out.size(); i++) {
                    out.get(i)[j] = col.get(i) != null ? col.get(i) : t == DataType.LongType ? (Object) 0L : BigDecimal.ZERO;
                }
                fields[j] = new Field(aliases.get(s), t);
            }
            return new MemDataSet(new RowMeta(fields), out);
        }
    }

    private final class Join implements JoinDataSet {
        private final List<Object[]> left;
        private final MemDataSet right;
        private final JoinType type;
        private final List<String[]> on = new ArrayList<>();
        private String[] leftItems = new String[0];
        private String[] rightItems = new String[0];
        private boolean anySide;

        Join(List<Object[]> left, MemDataSet right, JoinType type) {
            this.left = left;
            this.right = right;
            this.type = type;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            on.add(new String[] {leftField, rightField});
            return this;
        }

        /** Each name is taken from the left side, or from the right one when the left has no such field. */
        @Override
        public JoinDataSet select(String[] leftFields) {
            anySide = true;
            return select(leftFields, new String[0]);
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            leftItems = leftFields;
            rightItems = rightFields;
            return this;
        }

        @Override
        public DataSet finish() {
            RowMeta rmeta = right.meta;
            List<Object[]> rrows = right.rest();
            int[] lk = on.stream().mapToInt(p -> index(meta, p[0])).toArray();
            int[] rk = on.stream().mapToInt(p -> index(rmeta, p[1])).toArray();
            int n = leftItems.length;
            Field[] fields = new Field[n + rightItems.length];
            int[] from = new int[fields.length];
            boolean[] fromRight = new boolean[fields.length];
            for (int j = 0; j < fields.length; j++) {
                String[] p = (j < n ? leftItems[j] : rightItems[j - n]).trim().split("\\s+");
                fromRight[j] = j >= n || anySide && meta.getFieldIndex(p[0]) < 0;
                RowMeta m = fromRight[j] ? rmeta : meta;
                from[j] = index(m, p[0]);
                fields[j] = new Field(p[p.length - 1], m.getFields()[from[j]].getDataType());
            }
            Map<List<Object>, List<Integer>> byKey = new HashMap<>();
            for (int i = 0; i < rrows.size(); i++) {
                List<Object> key = key(rrows.get(i), rk);
                if (key != null) {
                    byKey.computeIfAbsent(key, x -> new ArrayList<>()).add(i);
                }
            }
            boolean[] matched = new boolean[rrows.size()];
            List<Object[]> out = new ArrayList<>();
            for (Object[] l : left) {
                List<Integer> hits = byKey.getOrDefault(key(l, lk), List.of());
                for (int i : hits) {
                    out.add(combine(l, rrows.get(i), from, fromRight));
                    matched[i] = true;
                }
                if (hits.isEmpty() && (type == JoinType.LEFT || type == JoinType.FULL)) {
                    out.add(combine(l, null, from, fromRight));
                }
            }
            for (int i = 0; i < rrows.size(); i++) {
                if (!matched[i] && (type == JoinType.RIGHT || type == JoinType.FULL)) {
                    out.add(combine(null, rrows.get(i), from, fromRight));
                }
            }
            return new MemDataSet(new RowMeta(fields), out);
        }

        /** The normalised key values, null when one is null (null matches nothing). */
        private List<Object> key(Object[] row, int[] idx) {
            List<Object> key = new ArrayList<>();
            for (int i : idx) {
                if (row[i] == null) {
                    return null;
                }
                key.add(norm(row[i]));
            }
            return key;
        }

        private Object[] combine(Object[] l, Object[] r, int[] from, boolean[] fromRight) {
            Object[] row = new Object[from.length];
            for (int j = 0; j < from.length; j++) {
                Object[] src = fromRight[j] ? r : l;
                row[j] = src == null ? null : src[from[j]];
            }
            return row;
        }
    }
}
