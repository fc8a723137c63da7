// Stand-in for the platform's delete service: deletes the rows that pass the filters, with their entry rows.
package kd.bos.servicehelper.operation;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORMQuery;
import kd.bos.orm.ORMStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        return ORMStore.delete(type, ORMQuery.pkCol(type), ORMQuery.pks(type, filters, null, -1));
    }
}
