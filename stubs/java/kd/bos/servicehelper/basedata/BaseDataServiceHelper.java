package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;

// Stand-in for the platform's base-data visibility: the stand-in's base data is shared by every org,
// so the filter an org gets admits every row of the entity.
public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("id", "!=", 0L).or(new QFilter("id", "=", 0L));
    }

    /**
     * This stub ignores orgIds and includeChildren; the platform's filter depends on the orgs
     * given.
     */
    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeChildren) {
        return getBaseDataFilter(entity, (Long) null);
    }
}
