// Stand-in for the platform's flex service: one assist group (hg) per distinct set of dimension values. The
// group is a row of the entity's table (T_GL_ASSIST: fid and the values as sorted JSON in fvalue) with one
// detail row per dimension (fid and fhg the group id) in <table>_BD (base-data ids) or <table>_TXT (texts).
// The same values give the same id; no values give 0.
package kd.bos.flex;

import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntireData.FlexData;
import kd.bos.entity.flex.FlexEntireData.FlexFieldDataType;

public class FlexService {

    public static synchronized Long saveFlexData(MainEntityType type, FlexEntireData data) {
        Map<String, Object> values = new TreeMap<>();
        data.getFlexDatas().forEach(d -> values.put(d.getFlexField(), d.getValue()));
        if (values.isEmpty()) {
            return 0L;
        }
        String table = type.getAlias();
        DBRoute route = DBRoute.of(type.getDBRouteKey());
        String json = JSON.toJSONString(values);
        Long id = DB.query(route, "SELECT fid FROM " + table + " WHERE fvalue = ?", new Object[] { json },
                rs -> rs.next() ? rs.getLong(1) : null);
        if (id != null) {
            return id;
        }
        long newId = DB.genLongId(table);
        DB.execute(route, "INSERT INTO " + table + " (fid, fvalue) VALUES (?, ?)", new Object[] { newId, json });
        for (FlexData d : data.getFlexDatas()) {
            DB.execute(route, "INSERT INTO " + table + (d.getDbType() == FlexFieldDataType.STRING ? "_TXT" : "_BD")
                    + " (fid, fhg, fasstype, fassval) VALUES (?, ?, ?, ?)", new Object[] { newId, newId, d.getFlexField(), d.getValue() });
        }
        return newId;
    }
}
