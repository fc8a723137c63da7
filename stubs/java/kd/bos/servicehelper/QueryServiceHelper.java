// Stand-in for the platform's query service: flat rows (named by the select aliases) of an entity through
// kd.bos.orm.ORMQuery, as DynamicObjects or as an in-memory DataSet.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORMQuery;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy,
            int top) {
        ORMQuery.Result r = ORMQuery.select(entity, selectFields, filters, orderBy, top);
        DynamicObjectType type = new DynamicObjectType(entity);
        for (int i = 0; i < r.names.size(); i++) {
            type.addProperty(new DynamicProperty(r.names.get(i), valueType(r.props.get(i)), null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type);
        for (Object[] row : r.rows) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < row.length; i++) {
                o.set(r.names.get(i), row[i]);
            }
            o.getDataEntityState().setFromDatabase(true);
            rows.add(o);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        ORMQuery.Result r = ORMQuery.select(entity, selectFields, filters, orderBy, top);
        Field[] fields = new Field[r.names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(r.names.get(i), dataType(valueType(r.props.get(i))));
        }
        return Algo.create(algoKey).createDataSet(r.rows.iterator(), new RowMeta(fields));
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !ORMQuery.pks(EntityMetadataCache.getDataEntityType(entity), filters, null, 1).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        return ORMQuery.pks(EntityMetadataCache.getDataEntityType(entity), filters, orderBy, top);
    }

    /** The type of the values read for a property: a reference gives its target's id. */
    private static String valueType(DynamicProperty p) {
        return p == null ? "key" : p.isRef() ? ((DynamicProperty) p.getComplexType().getPrimaryKey()).getType() : p.getType();
    }

    private static DataType dataType(String type) {
        switch (type) {
            case "int": return DataType.IntegerType;
            case "decimal": return DataType.BigDecimalType;
            case "string": return DataType.StringType;
            case "bool": return DataType.BooleanType;
            case "date": return DataType.DateType;
            default: return DataType.LongType;
        }
    }
}
