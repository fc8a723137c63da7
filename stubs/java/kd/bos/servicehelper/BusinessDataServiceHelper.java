// Stand-in for the platform's business data service: full objects through kd.bos.orm.ORMStore. A select list
// keeps only the named properties (their first path segment) on the loaded objects. No cache: the
// *FromCache variants load.
package kd.bos.servicehelper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORMQuery;
import kd.bos.orm.ORMStore;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.multi.PropertyField;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return ORMStore.load(pks, type);
    }

    public static DynamicObject[] load(String entity, String selectProps, QFilter[] filters) {
        return load(entity, selectProps, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectProps, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        return ORMStore.load(ORMQuery.pks(type, filters, orderBy, -1).toArray(), type(entity, selectProps));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(pk, entity, null);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProps) {
        DynamicObject[] objs = ORMStore.load(new Object[] { pk }, type(entity, selectProps));
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingle(String entity, String selectProps, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject[] objs = ORMStore.load(ORMQuery.pks(type, filters, null, 1).toArray(), type(entity, selectProps));
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity, null);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProps) {
        return loadSingle(pk, entity, selectProps);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProps, QFilter[] filters) {
        return loadSingle(entity, selectProps, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return byPk(ORMStore.load(pks, EntityMetadataCache.getDataEntityType(entity)));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return byPk(load(entity, null, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProps, QFilter[] filters) {
        return byPk(load(entity, selectProps, filters));
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : objs) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    /** The entity type, or with a select list a copy holding only `id` and the selected properties. */
    private static DynamicObjectType type(String entity, String selectProps) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (selectProps == null || selectProps.isBlank()) {
            return type;
        }
        Set<String> keep = new HashSet<>();
        keep.add("id");
        for (String item : selectProps.split(",")) {
            if (!item.isBlank()) {
                String name = new PropertyField(item).getName().toLowerCase().split("\\.")[0];
                keep.add(type.getProperty(name) == null && name.endsWith("_id") ? name.substring(0, name.length() - 3) : name);
            }
        }
        try {
            MainEntityType part = (MainEntityType) type.clone();
            part.getProperties().removeIf(p -> !keep.contains(p.getName()));
            return part;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
