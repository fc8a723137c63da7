/*
 * Maps an id of the entity named by getFromMerchantsKey to its business partner and org ids, and
 * to one enabled record of the getToMerchantsKey entity linked to either of them. Subclasses
 * supply only the two entity keys, and the shared logic runs in getMappingValue. The result is
 * empty when the source record is missing, and it holds only the two linked ids when neither link
 * is set. The target lookup also applies the base-data filter for the current org taken from
 * ThreadCache.
 */
package kd.fi.gl.assistitem;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.MasterBaseDataUtils;
import kd.fi.gl.util.QFBuilder;

public abstract class AbstractMerchantsValueMapper implements IEntityRelationValueMapper {
    private static final String ENABLE = "enable";
    private static final String INTERNAL_COMPANY = "internal_company";
    private static final String BIZPARTNER = "bizpartner";

    @Override
    public Map<String, Object> getMappingValue(Object originalValue, String originalValueEntity) {
        QFBuilder qfBuilder = new QFBuilder();
        // The value is parsed through toString, so a Long or a numeric String both work; a
        // non-numeric value throws NumberFormatException.
        qfBuilder.add("id", "=", Long.valueOf(originalValue.toString()));
        //获得待转换的基础资料
        DynamicObject fromMerchantsDO = BusinessDataServiceHelper.loadSingleFromCache(getFromMerchantsKey(),
                String.join(",", BIZPARTNER, INTERNAL_COMPANY), qfBuilder.toArray());
        if (Objects.isNull(fromMerchantsDO)) {
            return Collections.emptyMap();
        }

        // At most three entries are stored: partner, org and the target id.
        Map<String, Object> value = new HashMap<>(3);
        // 获取组织和业务伙伴字段的值
        long bizPartnerId = fromMerchantsDO.getLong(GLField.id_(BIZPARTNER));
        value.put("bd_bizpartner", bizPartnerId);
        long orgId = fromMerchantsDO.getLong(GLField.id_(INTERNAL_COMPANY));
        value.put("bos_org", orgId);
        // Reuses the builder, so the source id filter is dropped before the target query is built.
        qfBuilder.clear();
        qfBuilder.add(ENABLE, "=", true);
        // 业务组织和业务伙伴都有值时，以或者的关系处理
        if (orgId > 0 && bizPartnerId > 0) {
            qfBuilder.add(INTERNAL_COMPANY, "=", orgId);
            qfBuilder.or(BIZPARTNER, "=", bizPartnerId);
        } else if (orgId > 0) {
            qfBuilder.add(INTERNAL_COMPANY, "=", orgId);
        } else if (bizPartnerId > 0) {
            qfBuilder.add(BIZPARTNER, "=", bizPartnerId);
        } else {
            // Neither link is set, so the map holds only zeros, for example {bd_bizpartner=0,
            // bos_org=0}, and no target query runs.
            return value;
        }
        // 根据当前组织获取正确的待转换基础资料ID作为值
        qfBuilder.add(BaseDataServiceHelper.getBaseDataFilter(getToMerchantsKey(), (Long) ThreadCache.get("curOrgId")));
        String masterIdField = MasterBaseDataUtils.getMasterIdField(getToMerchantsKey());
        // Uses the entity's master id field when one is defined and falls back to "id", so the
        // stored value is the master id where it exists.
        String pkField = StringUtils.isBlank(masterIdField) ? "id" : masterIdField;
        DynamicObject toMerchantsDO = BusinessDataServiceHelper.loadSingleFromCache(getToMerchantsKey(), pkField, qfBuilder.toArray());
        if (!Objects.isNull(toMerchantsDO)) {
            // The target id is keyed by the target entity key itself; it is left out when no
            // record matches.
            value.put(getToMerchantsKey(), toMerchantsDO.getLong(pkField));
        }
        return value;
    }

    /**
     * 获取原基础资料key
     */
    public abstract String getFromMerchantsKey();

    /**
     * 获取需要转换的基础资料key
     */
    public abstract String getToMerchantsKey();
}
