/*
 * Parses the partner id and loads the partner's internal_company. It then builds one filter,
 * enabled and (partner or org), and reuses it for separate supplier and customer lookups, each
 * narrowed by the base-data filter for the current org from ThreadCache. When the partner is not
 * found, the result is empty. The supplier and customer keys are each present only when their own
 * lookup matches.
 */
package kd.fi.gl.assistitem;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.MasterBaseDataUtils;
import kd.fi.gl.util.QFBuilder;

/**
 * Maps a bd_bizpartner id to its bos_org, plus the enabled bd_supplier and bd_customer tied to
 * that partner or its internal company and usable by the current org.
 */
public class BizPartnerValueMapper implements IEntityRelationValueMapper {
    private static final String ENABLE = "enable";
    private static final String INTERNAL_COMPANY = "internal_company";
    private static final String BIZPARTNER = "bizpartner";

    /**
     * Protected, so instances come only from this package or from subclasses.
     */
    protected BizPartnerValueMapper() {
    }

    @Override
    public Map<String, Object> getMappingValue(Object originalValue, String originalValueEntity) {
        // Non-numeric input throws NumberFormatException before any query runs.
        long bizPartnerId = Long.parseLong(originalValue.toString());

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "=", bizPartnerId);
        //获得待转换的基础资料 bd_bizpartner
        DynamicObject bizpartnerDO = BusinessDataServiceHelper.loadSingleFromCache("bd_bizpartner", INTERNAL_COMPANY, qfBuilder.toArray());
        if (Objects.isNull(bizpartnerDO)) {
            return Collections.emptyMap();
        }
        Map<String, Object> value = new HashMap<>(3);
        // 获取组织字段的值
        long orgId = bizpartnerDO.getLong(GLField.id_(INTERNAL_COMPANY));
        value.put("bos_org", orgId);
        // Clears the partner id filter so that the supplier and customer queries start from the
        // enable condition.
        qfBuilder.clear();
        qfBuilder.add(ENABLE, "=", true);
        qfBuilder.add(BIZPARTNER, "=", bizPartnerId);
        // 业务组织有值时，以或者的关系处理
        if (orgId > 0) {
            qfBuilder.or(INTERNAL_COMPANY, "=", orgId);
        }
        // 根据业务伙伴带出供应商基础资料
        String supplierMasterIdField = MasterBaseDataUtils.getMasterIdField("bd_supplier");
        // Stores the master id when bd_supplier defines one, otherwise the plain id.
        String supplierPkField = StringUtils.isBlank(supplierMasterIdField) ? "id" : supplierMasterIdField;
        // ArrayUtils.add returns a new array, so the supplier's org filter does not leak into the
        // customer query that reuses qfBuilder.
        DynamicObject supplierDO = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", supplierPkField,
                ArrayUtils.add(qfBuilder.toArray(), BaseDataServiceHelper.getBaseDataFilter("bd_supplier", (Long) ThreadCache.get("curOrgId"))));
        if (!Objects.isNull(supplierDO)) {
            value.put("bd_supplier", supplierDO.getLong(supplierPkField));
        }
        // 根据业务伙伴值带出客户基础资料
        String customerMasterIdField = MasterBaseDataUtils.getMasterIdField("bd_customer");
        // Same master-id choice as for the supplier, made separately for bd_customer.
        String customerPkField = StringUtils.isBlank(customerMasterIdField) ? "id" : customerMasterIdField;
        DynamicObject customerDO = BusinessDataServiceHelper.loadSingleFromCache("bd_customer", customerPkField,
                ArrayUtils.add(qfBuilder.toArray(), BaseDataServiceHelper.getBaseDataFilter("bd_customer", (Long) ThreadCache.get("curOrgId"))));
        if (!Objects.isNull(customerDO)) {
            value.put("bd_customer", customerDO.getLong(customerPkField));
        }

        return value;
    }
}
