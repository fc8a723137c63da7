// Stand-in for the platform's ORM persistence: loads full objects (references loaded as objects of their
// entity when it has a table, entries as collections), saves them (insert or update; entry rows are deleted
// and written again) and deletes them with their entry rows.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;

public final class ORMStore {

    private ORMStore() {
    }

    /** The objects with these primary keys, in the order of the keys (missing ones left out). */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        DynamicProperty pk = (DynamicProperty) type.getPrimaryKey();
        Set<Object> ids = new LinkedHashSet<>();
        for (Object id : pks) {
            ids.add(pk.convert(id));
        }
        Map<Object, DynamicObject> byId = new HashMap<>();
        loadInto(type, ids, new HashMap<>()).forEach(o -> byId.put(o.getPkValue(), o));
        return ids.stream().map(byId::get).filter(o -> o != null).toArray(DynamicObject[]::new);
    }

    /** Replaces references that hold only an id by the loaded objects (also in entry rows). */
    public static void loadReferences(DynamicObject[] objs) {
        List<DynamicObject> all = new ArrayList<>();
        for (DynamicObject o : objs) {
            collect(o, all);
        }
        resolveRefs(all, new HashMap<>());
    }

    private static void collect(DynamicObject o, List<DynamicObject> all) {
        all.add(o);
        for (DynamicProperty e : props(o.getDynamicObjectType(), true)) {
            if (o.hasValue(e.getName())) {
                o.getDynamicObjectCollection(e.getName()).forEach(row -> collect(row, all));
            }
        }
    }

    private static List<DynamicProperty> props(DynamicObjectType t, boolean entries) {
        List<DynamicProperty> out = new ArrayList<>();
        for (IDataEntityProperty p : t.getProperties()) {
            if (((DynamicProperty) p).isEntry() == entries) {
                out.add((DynamicProperty) p);
            }
        }
        return out;
    }

    private static List<DynamicObject> loadInto(DynamicObjectType type, Collection<?> ids, Map<String, DynamicObject> cache) {
        List<DynamicObject> all = new ArrayList<>();
        List<DynamicObject> heads = new ArrayList<>();
        for (Object[] r : read(type, ORMQuery.pkCol(type), ids, all)) {
            DynamicObject o = (DynamicObject) r[1];
            heads.add(o);
            cache.put(key(type, o.getPkValue()), o);
        }
        resolveRefs(all, cache);
        return heads;
    }

    /** Rows of the type's table whose keyCol is in keys, as {key, object}, with their entry rows; `all` gets every object. */
    private static List<Object[]> read(DynamicObjectType type, String keyCol, Collection<?> keys, List<DynamicObject> all) {
        List<Object[]> out = new ArrayList<>();
        if (keys.isEmpty() || !ORMQuery.hasTable(type.getAlias())) {
            return out;
        }
        List<DynamicProperty> cols = props(type, false);
        StringBuilder sql = new StringBuilder("SELECT ").append(keyCol);
        cols.forEach(p -> sql.append(", ").append(p.getAlias()));
        sql.append(" FROM ").append(type.getAlias()).append(" WHERE ").append(keyCol).append(ORMQuery.in(keys.size()));
        DynamicProperty seq = (DynamicProperty) type.getProperty("seq");
        sql.append(" ORDER BY ").append(seq == null ? "" : seq.getAlias() + ", ").append(ORMQuery.pkCol(type));
        List<DynamicProperty> readProps = new ArrayList<>();
        readProps.add(null);
        readProps.addAll(cols);
        for (Object[] row : ORMQuery.rows(type, sql.toString(), new ArrayList<>(keys), readProps)) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < cols.size(); i++) {
                o.set(cols.get(i).getName(), row[i + 1]);
            }
            o.getDataEntityState().setFromDatabase(true);
            all.add(o);
            out.add(new Object[] { row[0], o });
        }
        for (DynamicProperty e : props(type, true)) {
            Map<Object, DynamicObject> parents = new LinkedHashMap<>();
            out.forEach(r -> parents.put(((DynamicObject) r[1]).getPkValue(), (DynamicObject) r[1]));
            parents.values().forEach(o -> o.getDynamicObjectCollection(e.getName()));
            for (Object[] child : read(e.getComplexType(), "fid", parents.keySet(), all)) {
                parents.get(((Number) child[0]).longValue()).getDynamicObjectCollection(e.getName()).add((DynamicObject) child[1]);
            }
        }
        return out;
    }

    private static void resolveRefs(List<DynamicObject> objs, Map<String, DynamicObject> cache) {
        Map<DynamicObjectType, Set<Object>> wanted = new LinkedHashMap<>();
        List<Object[]> slots = new ArrayList<>();
        for (DynamicObject o : objs) {
            for (DynamicProperty p : props(o.getDynamicObjectType(), false)) {
                DynamicObject ref = p.isRef() ? o.getDynamicObject(p.getName()) : null;
                if (ref != null && !ref.getDataEntityState().getFromDatabase()
                        && ORMQuery.hasTable(p.getComplexType().getAlias())) {
                    wanted.computeIfAbsent(p.getComplexType(), t -> new LinkedHashSet<>()).add(ref.getPkValue());
                    slots.add(new Object[] { o, p });
                }
            }
        }
        wanted.forEach((t, ids) -> {
            ids.removeIf(id -> cache.containsKey(key(t, id)));
            loadInto(t, ids, cache);
        });
        for (Object[] s : slots) {
            DynamicObject o = (DynamicObject) s[0];
            DynamicProperty p = (DynamicProperty) s[1];
            DynamicObject ref = cache.get(key(p.getComplexType(), o.getDynamicObject(p.getName()).getPkValue()));
            if (ref != null) {
                o.set(p.getName(), ref);
            }
        }
    }

    private static String key(DynamicObjectType type, Object id) {
        return System.identityHashCode(type) + "#" + id;
    }

    public static void save(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            save(o, null);
        }
    }

    private static void save(DynamicObject o, Object parentPk) {
        DynamicObjectType t = o.getDynamicObjectType();
        String pkCol = ORMQuery.pkCol(t);
        Object pk = o.getPkValue();
        if (pk == null || pk instanceof Number && ((Number) pk).longValue() == 0L) {
            o.set("id", DB.genLongId(t.getAlias()));
            pk = o.getPkValue();
        }
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (DynamicProperty p : props(t, false)) {
            if (!p.getName().equals("id") && o.hasValue(p.getName())) {
                Object v = o.get(p.getName());
                cols.add(p.getAlias());
                vals.add(!p.isRef() ? v : v == null ? ((DynamicProperty) p.getComplexType().getPrimaryKey()).defaultValue()
                        : ((DynamicObject) v).getPkValue());
            }
        }
        if (parentPk != null) {
            cols.add("fid");
            vals.add(parentPk);
        }
        vals.add(pk);
        boolean exists = parentPk == null && !ORMQuery.rows(t, "SELECT 1 FROM " + t.getAlias() + " WHERE " + pkCol + " = ?",
                List.of(pk), List.of()).isEmpty();
        if (exists && !cols.isEmpty()) {
            DB.update(ORMQuery.route(t), "UPDATE " + t.getAlias() + " SET " + String.join(" = ?, ", cols) + " = ? WHERE "
                    + pkCol + " = ?", vals.toArray());
        } else if (!exists) {
            cols.add(pkCol);
            DB.update(ORMQuery.route(t), "INSERT INTO " + t.getAlias() + " (" + String.join(", ", cols) + ") VALUES ("
                    + String.join(", ", java.util.Collections.nCopies(cols.size(), "?")) + ")", vals.toArray());
        }
        for (DynamicProperty e : props(t, true)) {
            if (o.hasValue(e.getName())) {
                delete(e.getComplexType(), "fid", List.of(pk));
                for (DynamicObject row : o.getDynamicObjectCollection(e.getName())) {
                    save(row, pk);
                }
            }
        }
        o.getDataEntityState().setFromDatabase(true);
    }

    /** Deletes the rows whose keyCol is in keys, with their entry rows; returns the count of deleted rows. */
    public static int delete(DynamicObjectType t, String keyCol, Collection<?> keys) {
        if (keys.isEmpty() || !ORMQuery.hasTable(t.getAlias())) {
            return 0;
        }
        String where = " WHERE " + keyCol + ORMQuery.in(keys.size());
        List<DynamicProperty> entries = props(t, true);
        if (!entries.isEmpty()) {
            Collection<?> pks = keyCol.equals(ORMQuery.pkCol(t)) ? keys : ORMQuery.column(t, "SELECT "
                    + ORMQuery.pkCol(t) + " FROM " + t.getAlias() + where, new ArrayList<>(keys), null);
            entries.forEach(e -> delete(e.getComplexType(), "fid", pks));
        }
        return DB.update(ORMQuery.route(t), "DELETE FROM " + t.getAlias() + where, keys.toArray());
    }
}
