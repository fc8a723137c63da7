/*
 * Reverse lookup from an org id: one filter, internal_company equal to the org and enabled, is
 * built once and reused for partner, supplier and customer queries. Only the supplier and customer
 * queries add the base-data filter for the current org taken from ThreadCache. Each key appears
 * only when its query matches, and here the stored value is always the plain id.
 */
package kd.fi.gl.assistitem;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.util.QFBuilder;

/**
 * Reverse lookup: from an org id, finds the enabled bd_bizpartner, bd_supplier and bd_customer
 * whose internal_company is that org (the supplier and customer among those the current org can use).
 */
public class BosOrgValueMapper implements IEntityRelationValueMapper {
    private static final String ENABLE = "enable";
    private static final String INTERNAL_COMPANY = "internal_company";

    /**
     * Protected, so instances come only from this package or from subclasses.
     */
    protected BosOrgValueMapper() {
    }

    @Override
    public Map<String, Object> getMappingValue(Object originalValue, String originalValueEntity) {
        long orgId = Long.parseLong(originalValue.toString());
        // An org id of 0 means no org and yields an empty map before any query runs.
        if (orgId == 0) {
            return Collections.emptyMap();
        }

        Map<String, Object> value = new HashMap<>(3);
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(INTERNAL_COMPANY, "=", originalValue);
        qfBuilder.add(ENABLE, "=", true);
        // 使用组织值反查业务伙伴、供应商、客户基础资料
        DynamicObject bizpartnerDO = BusinessDataServiceHelper.loadSingleFromCache("bd_bizpartner", "id", qfBuilder.toArray());
        if (null != bizpartnerDO) {
            value.put("bd_bizpartner", bizpartnerDO.getLong("id"));
        }
        // ArrayUtils.add returns a new array, so the shared filter stays unchanged for the
        // customer query.
        DynamicObject supplierDO = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "id",
                ArrayUtils.add(qfBuilder.toArray(), BaseDataServiceHelper.getBaseDataFilter("bd_supplier", (Long) ThreadCache.get("curOrgId"))));
        if (null != supplierDO) {
            value.put("bd_supplier", supplierDO.getLong("id"));
        }
        DynamicObject customerDO = BusinessDataServiceHelper.loadSingleFromCache("bd_customer", "id",
                ArrayUtils.add(qfBuilder.toArray(), BaseDataServiceHelper.getBaseDataFilter("bd_customer", (Long) ThreadCache.get("curOrgId"))));
        if (null != customerDO) {
            value.put("bd_customer", customerDO.getLong("id"));
        }
        return value;
    }
}
